package com.lanviza.modules.screenshot;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.config.SessionConfig;
import com.lanviza.session.ActivityProvider;
import com.lanviza.utils.Constants;
import com.lanviza.utils.ViewNode;
import com.lanviza.utils.ViewUtils;
import com.lanviza.utils.WindowLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Captures the app's windows on the main thread. A GL view of the surface provider's class is read
 * by the ViewScreenshotter; everything else is drawn here, with the view tree, the on-screen text
 * and the ads, and handed to the FrameCallback.
 */
public class ScreenshotRequester implements ViewCapturer {

    public enum Mode {
        SINGLE_USE,
        MULTIPLE_USE
    }

    private final Mode mode;
    private final SessionConfig config;
    private final FrameCallback callback;
    private final ViewScreenshotter screenshotter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean pending = new AtomicBoolean(false);
    private volatile boolean used = false;
    private volatile long requestTime;
    private WebViewDrawProxy webViewProxy;

    private final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            // A bitmap submitted in the meantime has answered the request already.
            if (!pending.get()) {
                return;
            }
            View[] views = WindowLocator.getRootViews();
            if (views.length == 0) {
                captureView(views);
            } else {
                screenshotter.captureView(views);
            }
        }
    };

    public ScreenshotRequester(Mode mode, SessionConfig config, ActivityProvider activityProvider, Class surfaceProvider, FrameCallback callback) {
        this.mode = mode;
        this.config = config;
        this.callback = callback;
        this.screenshotter = new ViewScreenshotter(surfaceProvider, activityProvider, this, callback);
    }

    /**
     * Opens a request. With drawViews the windows are captured on the main thread; without it the
     * request waits for a bitmap handed to submit. A SINGLE_USE requester serves one request.
     */
    public void request(boolean drawViews) {
        if (mode == Mode.SINGLE_USE && used) {
            return;
        }
        used = true;
        requestTime = SystemClock.uptimeMillis();
        pending.set(true);
        if (drawViews) {
            handler.post(captureRunnable);
        }
    }

    /**
     * Answers the outstanding request with this bitmap; false when there is none.
     */
    public boolean submit(Bitmap bitmap) {
        if (!pending.compareAndSet(true, false)) {
            return false;
        }
        callback.onBitmap(bitmap, SystemClock.uptimeMillis() - requestTime);
        return true;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Draws the windows into one screen-sized bitmap (none when there are no windows).
     */
    @Override
    public void captureView(View[] views) {
        if (!pending.compareAndSet(true, false)) {
            return;
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        Bitmap bitmap = views.length == 0 ? null : draw(views, width, height);
        Set<String> text = new HashSet<>();
        ViewNode tree = ViewUtils.buildTree(Arrays.asList(views), config.getViewFilter(), width, height, text);
        callback.onViews(bitmap, tree, text, findAds(views));
    }

    private Bitmap draw(View[] views, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : views) {
            if (!root.isShown()) {
                continue;
            }
            drawAt(root, root, canvas);
            // A WebView may not draw into a software canvas, so its own onDraw is called.
            for (Object webView : ViewUtils.findByClass(root, WebView.class)) {
                if (((View) webView).isShown()) {
                    if (webViewProxy == null) {
                        webViewProxy = new WebViewDrawProxy(root.getContext());
                    }
                    webViewProxy.setWebView((WebView) webView);
                    drawAt((View) webView, webViewProxy, canvas);
                    webViewProxy.setWebView(null);
                }
            }
        }
        return bitmap;
    }

    private static void drawAt(View placed, View drawn, Canvas canvas) {
        int[] location = new int[2];
        placed.getLocationOnScreen(location);
        int saved = canvas.save();
        canvas.translate(location[0], location[1]);
        canvas.clipRect(0, 0, placed.getWidth(), placed.getHeight());
        drawn.draw(canvas);
        canvas.restoreToCount(saved);
    }

    private static List<AdPlacement> findAds(View[] views) {
        List<AdPlacement> ads = new ArrayList<>();
        for (View root : views) {
            for (Map.Entry<String, String> network : Constants.AD_NETWORKS.entrySet()) {
                for (Object found : ViewUtils.findByClassPrefix(root, network.getKey())) {
                    View ad = (View) found;
                    if (ad.isShown()) {
                        int[] l = new int[2];
                        ad.getLocationOnScreen(l);
                        ads.add(new AdPlacement(ad, network.getValue(), new Rect(l[0], l[1], l[0] + ad.getWidth(), l[1] + ad.getHeight())));
                    }
                }
            }
        }
        return ads;
    }
}
