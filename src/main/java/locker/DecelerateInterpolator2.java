/*
 * Gives the superclass eleven samples of the curve at t = 0, 0.1, …, 1; at t = 0.3 the sample is 1
 * - 0.7² = 0.51.
 */
package locker;

/**
 * Starts fast and slows to the end: 1 - (1 - t)^2.
 */
public class DecelerateInterpolator2 extends FloatArrayInterpolator {
    public DecelerateInterpolator2() {
        super(new float[] {0f, 0.19f, 0.36f, 0.51f, 0.64f, 0.75f, 0.84f, 0.91f, 0.96f, 0.99f, 1f});
    }
}
