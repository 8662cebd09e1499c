/*
 * Supplies FloatArrayInterpolator with a precomputed ease-in-out curve running from 0 to 1.
 */
package locker;

/**
 * Eases in and out: (1 - cos(pi t)) / 2.
 */
public class SlideInterpolator extends FloatArrayInterpolator {
    public SlideInterpolator() {
        super(new float[] {0f, 0.0245f, 0.0955f, 0.2061f, 0.3455f, 0.5f, 0.6545f, 0.7939f, 0.9045f, 0.9755f, 1f});
    }
}
