// Stand-in for the native blur library com.android.gl2jni.GL2JNILib (a JNI library not served
// anywhere); it blurs in Java with a box filter run twice.
package com.android.gl2jni;

import android.graphics.Bitmap;

public class GL2JNILib {

    /**
     * Blurs the mutable bitmap in place with horizontal radius rx and vertical radius ry.
     */
    public static int gaussianBlur(Bitmap bitmap, int rx, int ry) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            pixels = blur(pixels, w, h, Math.max(1, rx), 1, w);
            pixels = blur(pixels, h, w, Math.max(1, ry), w, 1);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return 0;
    }

    /** Averages each pixel with its neighbours along one axis (step) for every line (lineStep). */
    private static int[] blur(int[] in, int len, int lines, int r, int step, int lineStep) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int p = in[base + k * step];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                out[base + i * step] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
