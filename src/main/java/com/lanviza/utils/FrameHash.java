package com.lanviza.utils;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * A hash of a frame's size and pixels, to tell whether a later frame shows the same screen.
 */
public class FrameHash {

    private final int width;
    private final int height;
    private final int hash;

    public FrameHash(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        hash = hashPixels(bitmap);
    }

    public boolean matches(Bitmap bitmap) {
        return bitmap.getWidth() == width && bitmap.getHeight() == height && hashPixels(bitmap) == hash;
    }

    private static int hashPixels(Bitmap bitmap) {
        return Arrays.hashCode(ImageUtils.pixelsOf(bitmap));
    }
}
