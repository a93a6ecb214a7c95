/*
 * Carries a GL view's pixels with their size; the array keeps glReadPixels' order until
 * ImageUtils.decodePixels turns it into top-down ARGB ints.
 */
package com.lanviza.modules.screenshot;

/**
 * Pixels read from a GL view.
 */
public class RawFrame {

    int[] pixels;
    private final int width;
    private final int height;

    public RawFrame(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public int[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
