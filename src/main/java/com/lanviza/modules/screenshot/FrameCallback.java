package com.lanviza.modules.screenshot;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.utils.ViewNode;

import java.util.List;
import java.util.Set;

/**
 * Receives the frames that a ScreenshotRequester captures.
 */
public interface FrameCallback {

    /**
     * The app's windows drawn into one bitmap, with their view tree, on-screen text and ads.
     */
    void onViews(Bitmap bitmap, ViewNode viewTree, Set<String> text, List<AdPlacement> ads);

    /**
     * Pixels read from a GL view, still in glReadPixels' order.
     */
    void onRawFrame(RawFrame frame, long timeTaken);

    /**
     * A bitmap submitted from outside for an outstanding request.
     */
    void onBitmap(Bitmap bitmap, long timeTaken);

    SurfaceHolder onSurface(SurfaceHolder surfaceHolder);
}
