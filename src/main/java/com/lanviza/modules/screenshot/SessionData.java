package com.lanviza.modules.screenshot;

import android.graphics.Bitmap;

/**
 * What one capture of the session gives: the screenshot.
 */
public class SessionData {

    private final Bitmap screenshot;

    public SessionData(Bitmap screenshot) {
        this.screenshot = screenshot;
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }
}
