package com.lanviza.modules.screenshot;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import com.lanviza.LogTags;
import com.lanviza.session.ActivityProvider;
import com.lanviza.session.SessionInfo;
import com.lanviza.config.SessionConfig;
import com.lanviza.messages.Message;
import com.lanviza.dispatch.Sink;
import com.lanviza.library.rest.JsonWrapper;
import com.lanviza.library.rest.NetworkChecker;
import com.lanviza.library.http.HttpResponseHandler;
import com.lanviza.modules.capture.CaptureBlocker;
import com.lanviza.utils.Cipher;
import com.lanviza.utils.Constants;
import com.lanviza.utils.FrameHash;
import com.lanviza.utils.ImageUtils;
import com.lanviza.utils.ViewNode;
import com.lanviza.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ScreenshotTask takes screenshots and sends them off to the lanviza service.  It gets a screenshot from the
 * capture class and then processes it through a worker thread (handler).
 */
public class ScreenshotTask extends TimerTask {

    public static final int SCREENSHOT_TYPE = 0;

    /**
     * paused, busy, lastTime and sendState are volatile, as they are shared between the timer
     * thread, the handler thread and HTTP callbacks.
     */
    private final ScreenshotListener listener;
    private final HandlerThread handlerThread;
    private volatile boolean stopped = false;
    private final Sink eventSender;
    private final SessionConfig config;
    private final SessionInfo session;
    private final Handler handler;
    private final ScreenshotRequester capturer;
    private volatile boolean paused = false;
    private volatile boolean busy = false;
    private JsonWrapper restClient;
    private Bitmap bitmap = null;
    private RawFrame rawFrame = null;
    private PendingScreenshot pendingResend;
    private ViewNode viewTree = null;
    private Set<String> textOnScreen = null;
    private List<AdPlacement> adsOnScreen = null;
    private FrameHash lastHash = null;
    private volatile long lastTime = 0L;
    private int sequence = 0;
    private volatile SendState sendState = SendState.SENT;
    private Cipher cipher = null;
    private long lastScreenshotTime;
    private IntervalTracker interval;

    public ScreenshotTask(Sink eventSender, SessionConfig config, SessionInfo session, ActivityProvider activityProvider, ScreenshotListener listener) {
        this.eventSender = eventSender;
        this.config = config;
        this.session = session;
        this.listener = listener;

        // The interval starts at the configured value and is adjusted by the recorded capture
        // times.
        this.interval = new IntervalTracker(config.getScreenshotInterval());

        setCipher(session.getRecorder().getCipher());


        // Each capture callback stores its result in fields and posts captureRunnable, which does
        // the encoding on the handler thread.
        capturer = new ScreenshotRequester(ScreenshotRequester.Mode.MULTIPLE_USE, config, activityProvider, session.getSurfaceProvider(), new FrameCallback() {
            @Override
            public void onViews(Bitmap bitmap, ViewNode viewTree, Set<String> text, List<AdPlacement> ads) {
                ScreenshotTask.this.bitmap = bitmap;
                ScreenshotTask.this.adsOnScreen = ads;
                ScreenshotTask.this.viewTree = viewTree;
                ScreenshotTask.this.textOnScreen = text;
                handler.post(captureRunnable);
                session.getRecorder().recordBitmap(bitmap);
            }

            @Override
            public void onRawFrame(RawFrame frame, long timeTaken) {
                lastScreenshotTime = timeTaken;
                interval.record(lastScreenshotTime);

                // Raw frames leave bitmap null; captureRunnable converts rawFrame into the bitmap
                // before sending.
                session.getRecorder().recordFrame(frame);
                bitmap = null;
                rawFrame = frame;
                adsOnScreen = null;
                textOnScreen = null;
                viewTree = null;
                handler.post(captureRunnable);
            }

            @Override
            public void onBitmap(Bitmap bitmap, long timeTaken) {
                lastScreenshotTime = timeTaken;
                interval.record(lastScreenshotTime);

                session.getRecorder().recordBitmap(bitmap);
                ScreenshotTask.this.bitmap = bitmap;
                ScreenshotTask.this.adsOnScreen = null;
                ScreenshotTask.this.textOnScreen = null;
                ScreenshotTask.this.viewTree = null;
                handler.post(captureRunnable);
            }

            @Override
            public SurfaceHolder onSurface(SurfaceHolder surfaceHolder) {
                return null;
            }
        });

        // The handler is created after the capturer, so a callback arriving before this line would
        // find handler still null.
        handlerThread = new HandlerThread("lanviza-screenshot-handler", 1);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void run() {
        if (stopped) {
            return;
        }

        if (restClient == null) {
            Log.d(LogTags.TAG, "restClient is not set!!");
            return;
        }

        if (paused) {
            return;
        }

        if (config.isRestricted()) {
            if (!NetworkChecker.isOnline()) {
                listener.onError();
                return;
            }
        }

        if (CaptureBlocker.isBlocked()) {
            return;
        }

        if (!session.isRecording()) {
            return;
        }

        // busy is set here and cleared only by resetState, markFailed or one of the early exits in
        // captureRunnable, so one screenshot is in flight at a time.
        if (busy) {
            return;
        }

        final long currentTime = System.currentTimeMillis();
        // lastTime is set when a send finishes or a frame is dropped, so the interval counts from
        // the end of the last attempt, not from its start.
        if ((currentTime - lastTime) < interval.getInterval()) {
            return;
        }

        // A failed upload is retried before any new capture, using the same mode (encrypted or
        // not) it failed with.
        if (sendState != SendState.SENT && pendingResend != null) {
            busy = true;
            resendPrevious(pendingResend);
            return;
        }

        busy = true;

        capturer.request(true);
    }

    public void stop() {
        stopped = true;
        handlerThread.quit();
    }

    /**
     * Take one screenshot, asynchronously. Call the callback when it's
     * done.
     *
     * @param session  current SessionInfo instance
     * @param callback Call this when it's done
     */
    public static void captureOnce(SessionInfo session, ActivityProvider activityProvider, SessionCallback callback) {
        // The single-shot capture gets its own requester and callback, independent of this task's
        // busy and interval state.
        SingleShotCapture capture = new SingleShotCapture(callback);
        ScreenshotRequester requester = new ScreenshotRequester(ScreenshotRequester.Mode.SINGLE_USE, session.getConfig(), activityProvider, session.getSurfaceProvider(), capture);
        capture.start();
        requester.request(true);
    }

    public void setPaused(boolean pause) {
        this.paused = pause;
    }

    /**
     * Called externally when a new screenshot is taken.
     */
    public void onScreenshot(Bitmap bitmap) {
        // submit returns false when the capturer did not request this bitmap; such frames are
        // processed directly.
        if (capturer.submit(bitmap)) {
            // controlled capture, do nothing...
        } else {
            // uncontrolled capture!
            this.bitmap = bitmap;
            handler.post(captureRunnable);
        }
    }

    public void setCipher(Cipher c) {
        this.cipher = c;
    }

    public void setRestClient(JsonWrapper client) {
        restClient = client;
    }

    /**
     * Hands the runnable over to the screenshot requester.
     */
    public void postCapture(Runnable r) {
        capturer.post(r);
    }

    private void resendPrevious(PendingScreenshot pending) {
        try {
            Log.d(LogTags.TAG, "Resending previous screenshot");
            switch (sendState) {
                case FAILED_ENCRYPTED: {
                    restClient.sendEncrypted(pending.params, pending.data, pending.callback);
                    break;
                }

                case FAILED_UNENCRYPTED: {
                    restClient.send(pending.params, pending.data, pending.callback);
                    break;
                }
            }

        } catch (Throwable t) {
            Log.e(LogTags.TAG, Constants.ERROR_MESSAGE, t);
            resetState();
        }
    }

    private void markFailed(boolean wasEncrypted) {
        sendState = wasEncrypted ? SendState.FAILED_ENCRYPTED : SendState.FAILED_UNENCRYPTED;
        busy = false;
        // Leaves pendingResend in place so the next run resends it; lastTime delays that retry by
        // one interval.
        lastTime = System.currentTimeMillis();
    }

    private void resetState() {
        sendState = SendState.SENT;
        pendingResend = null;
        bitmap = null;
        busy = false;
        lastTime = System.currentTimeMillis();
    }

    private Runnable captureRunnable = new Runnable() {
        private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private final WeakHashMap<WebView, String> webViewUrls = new WeakHashMap<WebView, String>(2);

        @Override
        public void run() {

            // A raw frame is decoded into ARGB pixels and replaces its buffer; rawFrame is cleared
            // once its bitmap is made, so later runs send their own bitmap.
            if (rawFrame != null) {
                int[] pixels = ImageUtils.decodePixels(rawFrame.getPixels(), rawFrame.getWidth(), rawFrame.getHeight());
                if (pixels == null) {
                    busy = false;
                    return;
                } else {
                    rawFrame.pixels = pixels;
                    bitmap = Bitmap.createBitmap(rawFrame.pixels, rawFrame.getWidth(), rawFrame.getHeight(), Bitmap.Config.ARGB_8888);
                    rawFrame = null;
                }
            }

            // sanity check
            if (null == bitmap) {
                busy = false;
                return;
            }

            // When this frame matches the previous one, the screen has not changed: the frame is
            // dropped and busy is cleared without sending.
            if (lastHash != null && lastHash.matches(bitmap)) {
                bitmap = null;
                viewTree = null;
                textOnScreen = null;
                busy = false;
                lastTime = System.currentTimeMillis();
                return;
            }

            // save a hash of this for later
            lastHash = new FrameHash(bitmap);

            String networkType = "NONE";
            if (session.getNetwork() != null) {
                networkType = session.getNetwork();
            }

            encodeAndSend(networkType, bitmap, viewTree, textOnScreen);
        }

        private void encodeAndSend(String networkType, Bitmap frame, ViewNode tree, Set<String> stringOnScreen) {
            if (ImageUtils.isBlank(frame)) {
                Log.d(LogTags.TAG, Constants.NULL_FRAME_MESSAGE);
                bitmap = null;
                viewTree = null;
                textOnScreen = null;
                busy = false;
                lastTime = System.currentTimeMillis();
                return;
            }

            try {
                long timestamp = System.currentTimeMillis();
                buffer.reset();

                int compression = config.getQuality();

                // Scaling uses truncation, e.g. 1080x1920 at scale 0.5 gives 540x960; a scale that
                // makes a side 0 throws and lands in resetState.
                Bitmap resized = Bitmap.createScaledBitmap(frame, (int) (frame.getWidth() * config.getScale()), (int) (frame.getHeight() * config.getScale()), true);
                resized.compress(Bitmap.CompressFormat.JPEG, compression, buffer);
                // The sequence number is bumped before sending, so the view tree and text events
                // share the number of the frame they belong to.
                sequence++;

                // View tree and on-screen text events are sent only when no cipher is set.
                if (cipher == null) {
                    if (tree != null) {
                        Map<String, Object> params = new HashMap<String, Object>(2);
                        params.put("seq", sequence);
                        params.put("viewNode", tree);

                        eventSender.dispatch(new Message(23, params));
                    }
                    if (stringOnScreen != null && stringOnScreen.size() > 0) {
                        Map<String, Object> params = new HashMap<String, Object>(2);
                        params.put("seq", sequence);
                        params.put("textOnScreen", new ArrayList<String>(stringOnScreen));
                        eventSender.dispatch(new Message(28, params));
                    }
                }

                Map<String, String> params = new HashMap<String, String>(8);
                params.put("sessionToken", session.getRecorder().getToken());
                params.put("seq", String.valueOf(sequence));
                params.put("timestamp", String.valueOf(timestamp));
                params.put(Constants.SCREENSHOT_NETWORK_KEY, networkType);
                params.put("type", String.valueOf(SCREENSHOT_TYPE));
                params.put("lastScreenshotTime", String.valueOf(lastScreenshotTime));
                params.put("interval", String.valueOf(interval.getInterval()));

                if (adsOnScreen != null && adsOnScreen.size() > 0) {
                    addAdExtra(adsOnScreen, params);
                }

                // The callback carries the JPEG byte size, which onSuccess passes to
                // listener.onQuality.
                ScreenshotCallback callback = new ScreenshotCallback(buffer.size());
                byte[] serializedFrame = buffer.toByteArray();
                // The bytes that are sent are kept, so that a failed upload is resent as is: an
                // encrypted one stays encrypted.
                pendingResend = new PendingScreenshot(params, serializedFrame, callback);

                if (cipher != null) {

                    Log.v(LogTags.TAG, "Sending out encrypted screenshot of " + serializedFrame.length + " bytes");
                    byte[] encryptedData = cipher.encrypt(serializedFrame);
                    Log.v(LogTags.TAG, "Encrypted array is " + encryptedData.length + " bytes");
                    pendingResend = new PendingScreenshot(params, encryptedData, callback);

                    callback.setEncrypted(true);
                    restClient.sendEncrypted(params, encryptedData, callback);
                } else {
                    callback.setEncrypted(false);
                    restClient.send(params, serializedFrame, callback);
                }

            } catch (Throwable throwable) {
                Log.e(LogTags.TAG, Constants.ERROR_MESSAGE, throwable);
                resetState();
            }
        }

        @SuppressWarnings("unchecked")
        private void addAdExtra(List<AdPlacement> ads, Map<String, String> map) throws JSONException {
            String destinationUrl = null;
            // Only the first ad is reported; its destination URL is used only when its first
            // WebView already has an entry in webViewUrls.
            List<WebView> webViews = ViewUtils.findByClass(ads.get(0).getView(), WebView.class);

            if (webViews != null && webViews.size() > 0) {
                WebView webView = webViews.get(0);

                if (webViewUrls.containsKey(webView)) {
                    destinationUrl = webViewUrls.get(webView);
                }
            }

            JSONObject extra = new JSONObject();

            JSONArray array = new JSONArray();
            JSONObject ad = new JSONObject();
            ad.put("network", ads.get(0).getNetwork());
            JSONArray rect = new JSONArray();
            rect.put(ads.get(0).getRect().left);
            rect.put(ads.get(0).getRect().top);
            rect.put(ads.get(0).getRect().right);
            rect.put(ads.get(0).getRect().bottom);
            ad.put("rect", rect);
            if (destinationUrl != null) {
                ad.put("destinationUrl", destinationUrl);
            }
            array.put(ad);

            extra.put("ads", array);

            // The JSON is URI-encoded because it travels as a string request parameter.
            map.put("extra", Uri.encode(extra.toString()));
        }


    };

    private enum SendState {
        SENT,
        FAILED_ENCRYPTED,
        FAILED_UNENCRYPTED
    }

    public interface ScreenshotListener {
        void onError();

        void onInterval(long timeMs);

        void onQuality(int quality);
    }

    private class ScreenshotCallback extends HttpResponseHandler {
        private int jpegSize;
        private boolean encrypted = false;

        private ScreenshotCallback(int jpegSize) {
            this.jpegSize = jpegSize;
        }

        /**
         * Keeps the frame pending for resend and reports the error to the listener.
         */
        @Override
        public void onFailure(Throwable error, String response) {
            super.onFailure(error, response);
            Log.d(LogTags.TAG, "Failed to send screenshot # " + sequence + ", Message: " + error.getMessage());
            listener.onError();
            markFailed(encrypted);
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            listener.onQuality(jpegSize);
            resetState();
        }

        void setEncrypted(boolean encrypted) {
            this.encrypted = encrypted;
        }
    }
}
