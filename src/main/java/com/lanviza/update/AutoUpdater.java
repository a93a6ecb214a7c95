/*
 * Runs the optional app update flow. parseData fills the version and URL fields from a JSON
 * object. show then checks the parse result, an activity, the install-packages permission, the
 * declared update activity and a non-empty download URL before presenting the "new version" dialog
 * built by UpdateDialogs. That dialog calls back into startInAppUpdate, openInBrowser or decline
 * here. Each outcome, success included, reaches UpdateListener as a numeric code through onFailed,
 * and failure paths call reset, so a later show does nothing until parseData succeeds again.
 */
package com.lanviza.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.utils.DialogHelper;
import com.lanviza.utils.ErrorReporter;
import com.lanviza.utils.ManifestUtils;
import com.lanviza.utils.PermissionUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdater implements UpdateDialogs.UpdateActions {

    private String appName;
    private String newVersion;
    private String upgradeUrl;

    private String downloadUrl;

    private AlertDialog dialog;
    /**
     * Starts true, so show does nothing until parseData has succeeded.
     */
    private boolean parseFailed = true;
    private DialogPresenter presenter;
    private final UpdateListener listener;

    /**
     * Codes passed to UpdateListener.onFailed; UPDATED also travels this way after a successful
     * update.
     */
    public static final int NO_ACTIVITY = 0;
    public static final int PARSE_FAILED = 1;
    public static final int USER_DECLINED = 2;
    public static final int UPDATED = 3;
    public static final int DOWNLOAD_FAILED = 4;
    public static final int MANIFEST_ACTIVITY_MISSING = 5;
    public static final int MANIFEST_PERMISSION_MISSING = 6;
    public static final int EMPTY_URL = 7;

    private interface DialogPresenter {

        void present(Activity activity, boolean mandatory);
    }

    /**
     * Registered with AutoUpdateActivity. The weak references let the updater and the launching
     * activity be collected while it stays registered, and each callback does nothing once the
     * updater is gone.
     */
    private static class UpdateCallbacks implements AutoUpdateActivity.AutoUpdateListener {

        WeakReference<AutoUpdater> ownerRef;
        WeakReference<Activity> activityRef;

        public UpdateCallbacks(AutoUpdater owner, Activity activity) {
            this.ownerRef = new WeakReference<>(owner);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onUpdateAccepted() {
            if (ownerRef.get() == null) {
                return;
            }
            ownerRef.get().reset();
            // Success is reported through onFailed with the UPDATED code.
            ownerRef.get().listener.onFailed(UPDATED);
        }

        @Override
        public void onUpdateFailed() {
            if (ownerRef.get() == null) {
                return;
            }
            ownerRef.get().listener.onFailed(DOWNLOAD_FAILED);
        }

        @Override
        public void onInstallStarted() {
            if (ownerRef.get() == null) {
                return;
            }
            ownerRef.get().listener.onDismissed();
        }

        @Override
        public void onInstallFailed() {
            if (ownerRef.get() == null || activityRef.get() == null) {
                return;
            }
            // A failed install falls back to opening the download URL in a browser from the
            // launching activity.
            ownerRef.get().openInBrowser(activityRef.get());
        }
    }

    public interface UpdateListener {

        void onStarted();
        void onFailed(int code);
        void onDismissed();
    }

    public void parseData(JSONObject data) {
        try {
            // getString throws for a missing key, so appName, newVersion and upgradeUrl are
            // required; optString yields an empty string for a missing downloadUrl, which show
            // later rejects with EMPTY_URL.
            appName = data.getString("appName");
            newVersion = data.getString("newVersion");

            upgradeUrl = data.getString("upgradeUrl");
            downloadUrl = data.optString("downloadUrl");

            parseFailed = false;
        } catch (JSONException exc) {
            parseFailed = true;
            Log.d(LogTags.TAG, "Fail to update, can parse data", exc);
            listener.onFailed(PARSE_FAILED);
        }
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    public AutoUpdater(UpdateListener listener) {
        this.listener = listener;
    }

    public void show(final Activity activity, final boolean mandatoryUpdate) {
        // Once a presenter exists, later calls present directly and skip every check below.
        if (presenter != null) {
            presenter.present(activity, mandatoryUpdate);
            return;
        }
        if (activity != null) {
            presenter = new DialogPresenter() {
                @Override
                public void present(Activity current, boolean mandatory) {
                    if (mandatory) {
                        return;
                    }
                    dialog = UpdateDialogs.createUpdateAvailableDialog(activity, newVersion, AutoUpdater.this);
                    if (!current.isFinishing()) {
                        try {
                            dialog.show();
                        } catch (Throwable e) {
                            ErrorReporter.report("", e);
                        }
                    }
                }
            };
        }

        // A failed parse also drops the presenter just created, so the next call runs the checks
        // again.
        if (parseFailed) {
            presenter = null;
            return;
        }

        if (activity == null && !mandatoryUpdate) {
            Log.d(LogTags.TAG, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
            reset();
            listener.onFailed(NO_ACTIVITY);
            return;
        }

        if (!PermissionUtils.hasInstallPackagesPermission(activity)) {
            Log.w(LogTags.TAG, "android.permission.REQUEST_INSTALL_PACKAGES is not listed in your Manifest, AutoUpdate will not be available. Please add <uses-permission android:name=\"android.permission.REQUEST_INSTALL_PACKAGES\"/>");
            reset();
            listener.onFailed(MANIFEST_PERMISSION_MISSING);
            return;
        }

        if (!ManifestUtils.isActivityDeclared(activity, AutoUpdateActivity.class)) {
            Log.w(LogTags.TAG, "AutoUpdateActivity is not listed in your Manifest, AutoUpdate will not be available. Please add <activity android:name=\"com.lanviza.activities.AutoUpdateActivity\"/>");
            reset();
            listener.onFailed(MANIFEST_ACTIVITY_MISSING);
            return;
        }

        if (TextUtils.isEmpty(downloadUrl)) {
            Log.w(LogTags.TAG, "Auto update download url is empty");
            reset();
            listener.onFailed(EMPTY_URL);
            return;
        }

        // The presenter is null when no activity was given, and then nothing is shown.
        if (presenter != null) {
            presenter.present(activity, mandatoryUpdate);
        }
    }

    public void dismiss() {
        if (dialog == null) {
            return;
        }
        if (dialog.isShowing()) {
            DialogHelper.dismissSafely(dialog);
        }
        dialog = null;
    }

    /**
     * True while a dialog reference is held, whether or not it is on screen.
     */
    public boolean isShowing() {
        return dialog != null;
    }

    /**
     * Clears the parsed fields except downloadUrl. parseFailed goes back to true so show ignores
     * calls, and the presenter is dropped so the next show rebuilds it.
     */
    private void reset() {
        dialog = null;
        appName = null;
        newVersion = null;
        upgradeUrl = null;
        parseFailed = true;
        presenter = null;
    }

    @Override
    public void startInAppUpdate(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.d(LogTags.TAG, "Fail to update, there is no Activity");
            reset();
            listener.onFailed(NO_ACTIVITY);
            return;
        }

        // Registered before launch so the update activity can report back to this instance.
        AutoUpdateActivity.setListener(new UpdateCallbacks(this, activity));

        Intent intent = new Intent(activity, AutoUpdateActivity.class);
        // CLEAR_TOP closes any activities above an already running update screen instead of
        // stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("appName", appName);
        intent.putExtra("newVersion", newVersion);
        intent.putExtra("upgradeUrl", upgradeUrl);
        intent.putExtra("downloadUrl", downloadUrl);
        intent.putExtra("isUpgradeMandatory", false);

        activity.startActivity(intent);

        // The prompt has done its job, so the reference is dropped and isShowing turns false.
        dialog = null;
    }

    @Override
    public void openInBrowser(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.d(LogTags.TAG, "Fail to update, there is no Activity");
            reset();
            listener.onFailed(NO_ACTIVITY);
            return;
        }
        if (launchBrowser(activity, downloadUrl)) {
            // The reference is dropped only when a browser launch was attempted; with a null
            // download URL it is kept.
            dialog = null;
        }
    }

    /**
     * Returns false only for a null URL; an empty string still starts a view intent.
     */
    public static boolean launchBrowser(Activity activity, String urlString) {
        if (urlString == null) {
            Log.w(LogTags.TAG, "Cannot download auto update from browser due to missing download url.");
            return false;
        }
        Uri uriUrl = Uri.parse(urlString).buildUpon().build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
        activity.startActivity(intent);
        return true;
    }

    @Override
    public void decline() {
        reset();
        listener.onFailed(USER_DECLINED);
    }
}
