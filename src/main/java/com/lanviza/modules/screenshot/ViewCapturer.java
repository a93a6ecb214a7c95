package com.lanviza.modules.screenshot;

import android.view.View;

/**
 * Captures the given root views and hands the frame on.
 */
public interface ViewCapturer {
    void captureView(View[] views);
}
