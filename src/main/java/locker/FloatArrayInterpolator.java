/*
 * Maps an input in 0..1 to a value found by linear interpolation between adjacent evenly spaced
 * samples. Inputs outside the range clamp to 0 or 1. At least two samples are needed.
 */
package locker;

import android.view.animation.Interpolator;

/**
 * Interpolates linearly between evenly spaced sample values.
 */
abstract class FloatArrayInterpolator implements Interpolator {
    private final float[] sampleValues;

    private final float sampleStep;

    public FloatArrayInterpolator(float[] values) {
        sampleValues = values;
        sampleStep = 1f / (sampleValues.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1.0f) {
            return 1.0f;
        }
        if (input <= 0f) {
            return 0f;
        }

        // The clamp keeps index + 1 in bounds. Example: samples {0, 0.5, 1} and input 0.75 give
        // step 0.5, index 1, ratio 0.5, result 0.75.
        int index = Math.min((int) ((sampleValues.length - 1) * input),
                sampleValues.length - 2);

        float input0 = index * sampleStep;
        float ratio = (input - input0) / sampleStep;

        float result0 = sampleValues[index];
        float result1 = sampleValues[index + 1];

        return result0 + ratio * (result1 - result0);
    }
}
