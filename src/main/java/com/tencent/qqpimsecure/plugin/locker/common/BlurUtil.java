/*
 * blurBitmap reads all pixels into one array, runs blurLine over every row and then over every
 * column, and writes the array back. The column pass works on the rows already blurred, which
 * gives the two-pass box blur.
 */
package com.tencent.qqpimsecure.plugin.locker.common;

import android.graphics.Bitmap;

/**
 * Box blur, one horizontal and one vertical pass of the given radius.
 */
public class BlurUtil {

    /**
     * Blurs into the bitmap itself when inPlace is set (it must then be mutable), otherwise into
     * a copy. Returns the blurred bitmap.
     */
    public static Bitmap blurBitmap(Bitmap source, int radius, boolean inPlace) {
        Bitmap bitmap = inPlace ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // A radius below 1 or an empty bitmap comes back unblurred; it is still a copy when
        // inPlace is false.
        if (radius < 1 || w == 0 || h == 0) {
            return bitmap;
        }
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // One scratch buffer, sized for the longer side, serves every row and every column.
        int[] line = new int[Math.max(w, h)];
        for (int y = 0; y < h; y++) {
            blurLine(pixels, y * w, 1, w, radius, line);
        }
        for (int x = 0; x < w; x++) {
            blurLine(pixels, x, w, h, radius, line);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** Averages each pixel of one row or column with its neighbours within the radius. */
    private static void blurLine(int[] pixels, int start, int step, int count, int radius, int[] line) {
        // The line is copied first because results are written into pixels while later pixels
        // still need their unblurred neighbours.
        for (int i = 0; i < count; i++) {
            line[i] = pixels[start + i * step];
        }
        for (int i = 0; i < count; i++) {
            // Near the ends the window is cut off and n counts only real pixels: with radius 2, i
            // = 0 averages indices 0..2, so n = 3.
            int from = Math.max(0, i - radius);
            int to = Math.min(count - 1, i + radius);
            int a = 0, r = 0, g = 0, b = 0;
            for (int j = from; j <= to; j++) {
                int c = line[j];
                // Alpha uses an unsigned shift, so an opaque pixel gives 255 rather than a
                // negative sum.
                a += c >>> 24;
                r += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
            }
            int n = to - from + 1;
            pixels[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
        }
    }
}
