/*
 * Supplies FloatArrayInterpolator with a precomputed decelerating curve running from 0 to 1.
 */
package locker;

/**
 * Slows into its end: 1 - (1 - t)^3.
 */
public class SlowInInterpolator extends FloatArrayInterpolator {
    public SlowInInterpolator() {
        super(new float[] {0f, 0.271f, 0.488f, 0.657f, 0.784f, 0.875f, 0.936f, 0.973f, 0.992f, 0.999f, 1f});
    }
}
