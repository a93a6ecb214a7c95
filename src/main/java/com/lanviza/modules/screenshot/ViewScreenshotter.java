package com.lanviza.modules.screenshot;

import android.app.Activity;
import android.view.View;

import com.lanviza.session.ActivityProvider;
import com.lanviza.utils.Constants;
import com.lanviza.utils.ViewUtils;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Captures the first view of class viewClass by queueing a pixel read on that view's GL event
 * queue; any other case goes to the fallback capturer.
 */
public class ViewScreenshotter implements ViewCapturer {

    private final Class viewClass;
    private final ActivityProvider activityProvider;
    private GlPixelReader pendingReader = null;
    private final FrameCallback callback;
    private final ViewCapturer fallbackScreenshotter;

    public ViewScreenshotter(Class viewClass, ActivityProvider activityProvider, ViewCapturer fallbackScreenshotter, FrameCallback cb) {
        this.viewClass = viewClass;
        this.activityProvider = activityProvider;
        this.callback = cb;
        this.fallbackScreenshotter = fallbackScreenshotter;
    }

    @Override
    public void captureView(View[] views) {
        // With no target class there is nothing to look for, so every capture goes through the
        // fallback.
        if (viewClass == null) {
            fallbackScreenshotter.captureView(views);
            return;
        }

        final View rootView = findRootView(views);

        // At most one GL read is outstanding; while the queued reader has not run, this call is
        // dropped and produces no frame at all.
        if (!isReady()) {
            return;
        }


        @SuppressWarnings("unchecked")
        List<View> targetViews = ViewUtils.findByClass(rootView, viewClass);
        // Only the first matching view is read; when none is found under the root, the fallback
        // captures the passed views instead.
        if (targetViews.isEmpty()) {
            fallbackScreenshotter.captureView(views);
        } else {
            readViewPixels(targetViews.get(0), callback);
        }
    }

    private boolean isReady() {
        return (pendingReader == null || pendingReader.isDone());
    }

    private void readViewPixels(View view, FrameCallback cb) {
        // loop the view's declared fields and find the one whose type is the event queue type
        ConcurrentLinkedQueue eventQueue = null;

        Field[] fields = view.getClass().getDeclaredFields();

        // The queue field is matched by the type name in Constants.QUEUE_TYPE_NAME; if several
        // fields match, the last readable one wins.
        for (Field f : fields) {
            if (f.getType().getName().equals(Constants.QUEUE_TYPE_NAME)) {
                f.setAccessible(true);
                try {
                    eventQueue = (ConcurrentLinkedQueue) f.get(view);
                } catch (IllegalAccessException ignored) {
                }
            }
        }

        // With no queue found nothing is queued and pendingReader keeps its old value, so the
        // capture silently produces no frame.
        if (eventQueue != null) {
            // One int per pixel, so a 1080x1920 view allocates 2,073,600 ints; a zero width or
            // height gives an empty array.
            int[] pixelData = new int[view.getWidth() * view.getHeight()];
            IntBuffer intBuffer = IntBuffer.wrap(pixelData);
            intBuffer.position(0);

            pendingReader = new GlPixelReader(pixelData, intBuffer, view.getWidth(), view.getHeight(), cb);
            eventQueue.add(pendingReader);
        }
    }

    /**
     * Prefers the current activity's decor view, but falls back to views[0] when there is no
     * activity or the decor is not shown, so views must then hold at least one element.
     */
    private View findRootView(View[] views) {
        Activity activity = activityProvider.getCurrentActivity();

        View rootView;

        if (activity != null) {
            rootView = activity.getWindow().getDecorView();
            if (!rootView.isShown()) {
                rootView = views[0];
            }
        } else {
            rootView = views[0];
        }

        return rootView;
    }

    /**
     * Runs on the GL thread through the view's event queue, where an EGL context is current, and
     * reads the whole view area into the shared buffer.
     */
    private static class GlPixelReader implements Runnable {

        private final IntBuffer buffer;
        private int[] pixels;
        private final int width;
        private final int height;
        private volatile boolean pending = true;
        private FrameCallback callback;

        public GlPixelReader(int[] pixels, IntBuffer buffer, int viewWidth, int viewHeight, FrameCallback cb) {
            this.buffer = buffer;
            this.pixels = pixels;
            this.callback = cb;
            this.width = viewWidth;
            this.height = viewHeight;
        }

        @Override
        public void run() {
            final long timeBegin = System.currentTimeMillis();

            EGL egl = EGLContext.getEGL();
            EGLContext eglCtx = ((EGL10)egl).eglGetCurrentContext();
            GL10 gl = (GL10) eglCtx.getGL();

            // Reads RGBA bytes into an int buffer, so each int packs one pixel's four bytes;
            // turning them into colours is left to the receiver.
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);

            final RawFrame frame = new RawFrame(pixels, width, height);
            final long elapsed = (System.currentTimeMillis() - timeBegin);

            callback.onRawFrame(frame, elapsed);
            // Cleared only after the callback returns, so the next capture waits until the frame
            // has been handed off; an exception here leaves the reader pending and blocks later
            // captures.
            pending = false;
        }

        public boolean isDone() {
            return !pending;
        }
    }
}
