/*
 * Any of the three frame callbacks, or the timeout that start schedules, calls complete. An
 * AtomicBoolean lets only the first of them through. That first call cancels the timeout and posts
 * the SessionData to the SessionCallback on the main looper. A raw GL frame is decoded into a
 * bitmap before it is passed on.
 */
package com.lanviza.modules.screenshot;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.lanviza.utils.ImageUtils;
import com.lanviza.utils.ViewNode;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Waits for one frame: the first one answers the callback with its bitmap, and a frame that does
 * not come in time answers it with null. Answers once, on the main thread.
 */
public class SingleShotCapture implements FrameCallback {

    /**
     * Milliseconds that start waits before the timeout answers with null.
     */
    static final long TIMEOUT_MS = 2000;

    private final SessionCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean done = new AtomicBoolean(false);
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            complete(null);
        }
    };

    public SingleShotCapture(SessionCallback callback) {
        this.callback = callback;
    }

    public void start() {
        // Without this call no timeout is scheduled, so a frame that never arrives leaves the
        // callback unanswered.
        handler.postDelayed(timeout, TIMEOUT_MS);
    }

    private void complete(final SessionData data) {
        // compareAndSet lets exactly one caller through, even when a frame and the timeout arrive
        // on different threads at once.
        if (!done.compareAndSet(false, true)) {
            return;
        }
        // Removing the timeout is harmless when the timeout itself is the caller.
        handler.removeCallbacks(timeout);
        // Posting instead of calling directly keeps onComplete on the main thread, whichever
        // thread delivered the frame.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(data);
            }
        });
    }

    @Override
    public void onViews(Bitmap bitmap, ViewNode viewTree, Set<String> text, List<AdPlacement> ads) {
        // ScreenshotRequester passes a null bitmap when there were no windows, so the SessionData
        // may hold null.
        complete(new SessionData(bitmap));
    }

    @Override
    public void onRawFrame(RawFrame frame, long timeTaken) {
        // decodePixels gives null when the array is shorter than width times height (a 2x2 frame
        // needs 4 ints); the callback then gets null instead of SessionData.
        int[] pixels = ImageUtils.decodePixels(frame.getPixels(), frame.getWidth(), frame.getHeight());
        complete(pixels == null ? null : new SessionData(Bitmap.createBitmap(pixels, frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Override
    public void onBitmap(Bitmap bitmap, long timeTaken) {
        complete(new SessionData(bitmap));
    }

    @Override
    public SurfaceHolder onSurface(SurfaceHolder surfaceHolder) {
        return null;
    }
}
