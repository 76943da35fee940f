// Stand-in for the RenderScript Intrinsics Replacement Toolkit, whose builds carry a native library
// that does not load on the JVM. It has only what VexoAnalytics calls: blur, done in Java as a box
// blur per channel with the edges clamped.
package com.google.android.renderscript;

import android.graphics.Bitmap;

public final class Toolkit {
    public static final Toolkit INSTANCE = new Toolkit();

    private Toolkit() {
    }

    /** Returns a new ARGB_8888 bitmap of the input blurred over radius pixels (1 to 25). */
    public Bitmap blur(Bitmap inputBitmap, int radius) {
        if (radius < 1 || radius > 25) {
            throw new IllegalArgumentException("The radius should be between 1 and 25. " + radius + " provided.");
        }
        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();
        int[] pixels = new int[width * height];
        inputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] blurred = boxBlur(boxBlur(pixels, width, height, radius, 1, 0), width, height, radius, 0, 1);
        return Bitmap.createBitmap(blurred, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Averages each channel over 2 * radius + 1 pixels along (dx, dy). */
    private static int[] boxBlur(int[] pixels, int width, int height, int radius, int dx, int dy) {
        int[] result = new int[pixels.length];
        int count = 2 * radius + 1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] sums = new int[4];
                for (int k = -radius; k <= radius; k++) {
                    int sx = Math.min(Math.max(x + k * dx, 0), width - 1);
                    int sy = Math.min(Math.max(y + k * dy, 0), height - 1);
                    int pixel = pixels[sy * width + sx];
                    for (int channel = 0; channel < 4; channel++) {
                        sums[channel] += (pixel >>> (channel * 8)) & 0xff;
                    }
                }
                int value = 0;
                for (int channel = 0; channel < 4; channel++) {
                    value |= (sums[channel] / count) << (channel * 8);
                }
                result[y * width + x] = value;
            }
        }
        return result;
    }
}
