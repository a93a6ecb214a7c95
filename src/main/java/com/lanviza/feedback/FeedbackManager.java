/*
 * Turns a device shake into a feedback request. ShakeDetector, registered with the sensor manager
 * by startSensing, calls tryShowFeedbackPrompt. That method captures a screenshot and session
 * details through collectData, stores them in BundleStore, and asks the user in a Yes/No dialog
 * whether to give feedback. Yes opens ProvideFeedbackActivity with the stored bundle id or, when
 * the options carry a feedback URL, a view intent for that URL with session details as query
 * parameters. The busy flag is claimed before the asynchronous capture and released when its
 * callback ends, so overlapping shakes are dropped. The bundleId field keeps one pending capture
 * that later prompts reuse until it is opened or discarded, and triggerShake takes the same
 * capture path but opens feedback with no prompt.
 */
package com.lanviza.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Log;

import com.lanviza.FeedbackOptions;
import com.lanviza.LogTags;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.session.ActivityProvider;
import com.lanviza.session.SessionInfo;
import com.lanviza.library.json.JsonWrapper;
import com.lanviza.modules.screenshot.ScreenshotTask;
import com.lanviza.modules.screenshot.SessionCallback;
import com.lanviza.modules.screenshot.SessionData;
import com.lanviza.utils.BundleStore;
import com.lanviza.utils.Constants;
import com.lanviza.utils.DialogHelper;
import com.lanviza.utils.ErrorReporter;
import com.lanviza.utils.ManifestUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class FeedbackManager {

    /**
     * Receives the captured data map, or null when an already stored bundle is being reused.
     */
    public interface FeedbackCallback {
        void onDataReady(HashMap<String, Object> bundle);
    }

    /**
     * Detector callback; the public onShake below routes manual calls through it as well.
     */
    private ShakeDetector.ShakeCallback shakeListener = new ShakeDetector.ShakeCallback() {
        @Override
        public void onShake() {
            Log.i(LogTags.TAG, "Shake detected.");
            tryShowFeedbackPrompt();
        }
    };

    private void tryShowFeedbackPrompt() {
        // These checks run before busy is claimed, so a shake during the feedback screen or while
        // a prompt is up changes nothing.
        if (activityProvider.getCurrentActivity() instanceof ProvideFeedbackActivity
                || (dialog != null && dialog.isShowing())) {
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            // had been called before.
            return;
        }
        // Caps prompts per manager: with a limit of 2, the third shake returns here, unless
        // dismissDialog has lowered the count again.
        int maxShakes = sessionInfo.getConfig().getMaxFeedbackPrompts();
        if (shakeCount >= maxShakes) {
            busy.set(false);
            return;
        }
        final Activity activity = activityProvider.getCurrentActivity();
        if (activity == null) {
            Log.w(LogTags.TAG, "onShake failed, can't find Activity");
            busy.set(false);
            return;
        }
        // A dialog reference left in place by dismissDialog blocks new prompts until reshowDialog
        // or a button clears it.
        if (dialog != null || ProvideFeedbackActivity.visible) {
            busy.set(false);
            return;
        }
        // Counted before capture starts, so a prompt that later fails to show still uses up one of
        // the allowed prompts.
        shakeCount++;
        FeedbackCallback callback = new FeedbackCallback() {

            @Override
            public void onDataReady(HashMap<String, Object> bundle) {
                try {
                    // Runs when the capture finishes, possibly well after the shake; nothing is
                    // shown if busy has been released meanwhile.
                    if (!busy.get()) {
                        return;
                    }
                    if (bundle != null) {
                        // The session time in seconds at capture, later sent as the feedback
                        // timestamp.
                        sessionTime = (Float) bundle.get(Constants.KEY_SESSION_TIME);
                        // Keeping the id in a field lets No and cancel remove the bundle, and lets
                        // the next shake reuse it instead of capturing again.
                        bundleId = BundleStore.getInstance().store(bundle);
                    }
                    Log.d(LogTags.TAG, Constants.LOG_FEEDBACK_PROMPT + ", bundleId: " + bundleId);
                    AlertDialog.Builder builder = DialogHelper.newAlertBuilder(activity);
                    builder.setTitle(Constants.FEEDBACK_PROMPT_TITLE);
                    builder.setMessage(Constants.FEEDBACK_PROMPT_MESSAGE);
                    // Back does not cancel the prompt, so the two buttons are the normal way out.
                    builder.setCancelable(false);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setOnCancelListener(cancelListener);
                    // The bundle id and session time are copied into the listener, so a later
                    // shake cannot change what this prompt submits.
                    builder.setPositiveButton("Yes", new ShakeConfirmListener(bundleId, sessionTime));
                    builder.setNegativeButton("No", negativeListener);
                    dialog = builder.create();
                    dialog.show();
                } catch (Throwable throwable) {
                    // ignored
                } finally {
                    // Releasing busy here, after success or any exception, is what allows the next
                    // shake to start a new prompt.
                    busy.set(false);
                }
            }
        };
        // With a bundle already stored, the callback gets null and keeps the earlier bundleId and
        // sessionTime, so no new screenshot is taken.
        if (bundleId == null) {
            collectData(callback);
        } else {
            callback.onDataReady(null);
        }
    }

    /**
     * Yes handler for one prompt, holding the bundle id and session time that prompt was created
     * with.
     */
    private class ShakeConfirmListener implements DialogInterface.OnClickListener {

        private final int bundleId;
        private final float sessionTime;

        public ShakeConfirmListener(int bundleId, float sessionTime) {
            this.bundleId = bundleId;
            this.sessionTime = sessionTime;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Dismisses the manager's current dialog rather than the one passed in, and clears the
            // field so later shakes are no longer blocked.
            DialogHelper.dismissSafely(FeedbackManager.this.dialog);
            FeedbackManager.this.dialog = null;
            openFeedbackActivity(bundleId, sessionTime);
        }
    }

    private AlertDialog dialog;
    /**
     * No discards the stored capture, so the next shake records fresh data.
     */
    private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DialogHelper.dismissSafely(FeedbackManager.this.dialog);
            FeedbackManager.this.dialog = null;
            BundleStore.getInstance().remove(bundleId);
            bundleId = null;
        }
    };
    /**
     * Same cleanup as No, run when the prompt is cancelled.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            DialogHelper.dismissSafely(FeedbackManager.this.dialog);
            FeedbackManager.this.dialog = null;
            BundleStore.getInstance().remove(bundleId);
            bundleId = null;
        }
    };
    private ShakeDetector shakeDetector;

    /**
     * Id of the capture waiting in BundleStore; null means the next prompt or triggerShake must
     * capture again.
     */
    private Integer bundleId;

    /**
     * Seconds since session start at the moment of the pending capture, read back from its bundle.
     */
    private float sessionTime;
    /**
     * Set while a capture or prompt is in progress; it guards both tryShowFeedbackPrompt and
     * triggerShake.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Number of prompts started, compared against the configured maximum and lowered by
     * dismissDialog.
     */
    private int shakeCount = 0;

    private ActivityProvider activityProvider;
    private SessionInfo sessionInfo;
    private final SensorManager sensorManager;
    private boolean sensing;
    private FeedbackOptions options;

    public FeedbackManager(
            ActivityProvider activityProvider,
            SessionInfo sessionInfo,
            Context context,
            SensorManager sensorManager) {
        this.activityProvider = activityProvider;
        this.sensorManager = sensorManager;
        // The detector and sessionInfo are set only when the feedback activity is declared;
        // otherwise both stay null and only the warning is logged.
        if (ManifestUtils.isActivityDeclared(context, ProvideFeedbackActivity.class)) {
            this.shakeDetector = new ShakeDetector();
            this.shakeDetector.setCallback(shakeListener);
            this.sessionInfo = sessionInfo;
            this.sensing = false;
        } else {
            Log.w(LogTags.TAG, "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available. Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
        }
    }

    public void collectData(final FeedbackCallback callback) {
        // Both times are taken now, before the asynchronous screenshot, so they describe the
        // moment of the request: with a start time of 1,000,000 ms and a current time of 1,012,500
        // ms, elapsedSeconds is 12.5.
        final float elapsedSeconds = (System.currentTimeMillis() - sessionInfo.getStartTime()) / 1000.0f;
        final float timestamp = System.currentTimeMillis() / 1000.0f;
        ScreenshotTask.captureOnce(sessionInfo, activityProvider, new SessionCallback() {

            @Override
            public void onComplete(SessionData sessionData) {

                HashMap<String, Object> bundle = new HashMap<>(7);
                bundle.put(Constants.KEY_SESSION_TOKEN, sessionInfo.getRecorder().getToken());
                bundle.put(Constants.KEY_SERVER_URL, sessionInfo.getServerUrl());
                bundle.put(Constants.KEY_USER_ID, sessionInfo.getUserId());

                bundle.put(Constants.KEY_SESSION_TIME, elapsedSeconds);
                bundle.put(Constants.KEY_TIMESTAMP, timestamp);

                bundle.put(Constants.KEY_FEEDBACK_OPTIONS, options);
                bundle.put(Constants.KEY_FEEDBACK_SETTINGS, sessionInfo.getConfig().getFeedbackSettings());

                bundle.put(Constants.KEY_ATTRIBUTES, new JsonWrapper(sessionInfo.getAttributes()));
                bundle.put(Constants.KEY_SCREEN_NAME, sessionInfo.getScreenName());

                // A missing SessionData still produces a full bundle, just with a null screenshot.
                bundle.put(Constants.KEY_SCREENSHOT, sessionData == null ? null : sessionData.getScreenshot());
                bundle.put(Constants.KEY_APP_TOKEN, sessionInfo.getAppToken());
                bundle.put(Constants.KEY_DEVICE_ID, sessionInfo.getDeviceId().toString());
                bundle.put(Constants.KEY_DEVICE_MODEL, sessionInfo.getDeviceModel());
                bundle.put(Constants.KEY_OS_VERSION, sessionInfo.getOsVersion());
                bundle.put(Constants.KEY_APP_NAME, sessionInfo.getAppName());
                bundle.put(Constants.KEY_APP_VERSION, sessionInfo.getAppVersion());
                bundle.put(Constants.KEY_SDK_VERSION, sessionInfo.getSdkVersion());
                bundle.put(Constants.KEY_LOCALE, sessionInfo.getLocale());

                bundle.put(Constants.KEY_PROJECT_ID, sessionInfo.getProjectId());

                // With a null callback the data is still captured but delivered nowhere.
                if (callback != null) {
                    callback.onDataReady(bundle);
                }
            }

        });
    }

    /**
     * Lets callers simulate a shake that passes through the same guards as a sensor shake.
     */
    public void onShake() {
        shakeListener.onShake();
    }

    /**
     * Hides the prompt and gives back its count, but keeps the reference so reshowDialog knows a
     * prompt was pending; new shakes stay blocked meanwhile.
     */
    public void dismissDialog() {
        if (dialog != null) {
            shakeCount--;
            DialogHelper.dismissSafely(dialog);
        }
    }

    /**
     * Drops the held prompt and builds a new one on the current activity, reusing the stored
     * bundle if it was not discarded; this counts as a new prompt.
     */
    public void reshowDialog() {
        if (dialog != null) {
            dialog = null;
            tryShowFeedbackPrompt();
        }
    }

    /**
     * Unlike the prompt path, this skips the prompt limit and goes straight to the feedback
     * screen.
     */
    public void triggerShake() {
        if (activityProvider.getCurrentActivity() instanceof ProvideFeedbackActivity) {
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            // had been called before.
            return;
        }
        if (activityProvider.getCurrentActivity() == null) {
            Log.w(LogTags.TAG, "onShake failed, can't find Activity");
            busy.set(false);
            return;
        }
        if (dialog != null || ProvideFeedbackActivity.visible) {
            busy.set(false);
            return;
        }
        FeedbackCallback callback = new FeedbackCallback() {
            @Override
            public void onDataReady(HashMap<String, Object> bundle) {
                if (!busy.get()) {
                    return;
                }
                try {
                    if (bundle != null) {
                        sessionTime = (Float) bundle.get(Constants.KEY_SESSION_TIME);
                        bundleId = BundleStore.getInstance().store(bundle);
                    }
                    Log.d(LogTags.TAG, Constants.LOG_FEEDBACK_REQUESTED + ", bundleId: " + bundleId);
                    // Failures here are reported rather than ignored, and busy is released in
                    // finally either way.
                    openFeedbackActivity(bundleId, sessionTime);
                } catch (Throwable throwable) {
                    ErrorReporter.report("openProvideFeedback failed", throwable);
                } finally {
                    busy.set(false);
                }
            }
        };
        if (bundleId == null) {
            collectData(callback);
        } else {
            callback.onDataReady(null);
        }
    }

    /**
     * With no current activity it returns before clearing bundleId, so the capture stays pending
     * for the next attempt.
     */
    private void openFeedbackActivity(int bundleId, float sessionTime) {
        Activity activity = activityProvider.getCurrentActivity();
        if (activity == null) {
            Log.w(LogTags.TAG, "openProvideFeedback failed, can't find Activity");
            return;
        }
        Log.d(LogTags.TAG, "openPF " + bundleId);

        Intent intent;
        // Without a configured feedback URL the built-in screen receives the bundle id; with one,
        // the URL is opened by whatever app handles it, and the bundle id is not passed along.
        if (options == null || options.getFeedbackUrl() == null) {
            intent = new Intent(activity, ProvideFeedbackActivity.class);
            intent.putExtra(Constants.EXTRA_BUNDLE_ID, bundleId);
        } else {
            Uri uriUrl = buildFeedbackUri(activity, options.getFeedbackUrl(), sessionTime);
            intent = new Intent(Intent.ACTION_VIEW, uriUrl);
        }
        activity.startActivity(intent);
        // Clearing the id makes the next shake capture fresh data; the stored bundle itself is not
        // removed here.
        this.bundleId = null;
    }

    /**
     * Builds on the configured URL, keeping any query it already has and appending session
     * details; a null value is left out, for example the user key when no user id is set.
     */
    private Uri buildFeedbackUri(Context context, String urlString, float sessionTime) {
        String sessionUrl = null;
        try {
            // If encoding fails, the session URL stays null and the sessionUrl parameter is
            // omitted.
            sessionUrl = URLEncoder.encode(sessionInfo.getRecorder().getUrl(), "UTF-8");
        } catch (UnsupportedEncodingException exc) {
            // already null
        }
        Uri.Builder builder = Uri.parse(urlString).buildUpon();
        appendParam(builder, "sessionUrl", sessionUrl);
        appendParam(builder, "timestamp", String.valueOf(sessionTime));
        appendParam(builder, "user", sessionInfo.getUserId());
        appendParam(builder, "platform", "android");
        appendParam(builder, "packageName", ManifestUtils.getPackageName(context));
        appendParam(builder, "versionName", ManifestUtils.getVersionName(context));
        appendParam(builder, "versionCode", String.valueOf(ManifestUtils.getVersionCode(context)));
        appendParam(builder, "screenName", sessionInfo.getScreenName());
        return builder.build();
    }

    private Uri.Builder appendParam(Uri.Builder builder, String key, String value) {
        if (value != null) {
            builder.appendQueryParameter(key, value);
        }
        return builder;
    }

    public void startSensing() {
        this.sensing = true;
        // Readings arrive at the platform's normal rate with this manager's detector as listener,
        // and stopSensing unregisters that same detector.
        this.sensorManager.registerListener(this.shakeDetector, sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopSensing() {
        this.sensing = false;
        this.sensorManager.unregisterListener(this.shakeDetector, sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * Reports the last start or stop call, not whether registration succeeded.
     */
    public boolean isSensing() {
        return sensing;
    }

    /**
     * Options are read twice: copied into each captured bundle, and checked again for a feedback
     * URL when feedback opens.
     */
    public void setOptions(FeedbackOptions options) {
        this.options = options;
    }
}
