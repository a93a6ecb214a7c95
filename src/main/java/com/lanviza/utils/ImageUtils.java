package com.lanviza.utils;

import android.graphics.Bitmap;

public class ImageUtils {

    /**
     * Turns glReadPixels' RGBA bytes, read into ints (bottom row first), into ARGB ints with the
     * top row first. Null when the array holds fewer than width * height pixels.
     */
    public static int[] decodePixels(int[] rgba, int width, int height) {
        if (rgba == null || rgba.length < width * height) {
            return null;
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int from = y * width;
            int to = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                // The bytes R, G, B, A land in an int as A B G R; red and blue swap places.
                int pixel = rgba[from + x];
                argb[to + x] = (pixel & 0xFF00FF00) | ((pixel & 0xFF) << 16) | ((pixel >> 16) & 0xFF);
            }
        }
        return argb;
    }

    /**
     * Whether every pixel has one colour, as a frame that has not been drawn yet does.
     */
    public static boolean isBlank(Bitmap bitmap) {
        int[] pixels = pixelsOf(bitmap);
        for (int pixel : pixels) {
            if (pixel != pixels[0]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The bitmap's ARGB pixels, row by row.
     */
    static int[] pixelsOf(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}
