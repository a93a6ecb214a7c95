/*
 * Static factories for the update flow's dialogs: a download progress dialog, an optional "new
 * version" prompt whose buttons call into UpdateActions, and a mandatory-update prompt whose
 * buttons call UpdateRequiredListener. None of them is shown here; callers show and dismiss them.
 */
package com.lanviza.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import com.lanviza.LogTags;
import com.lanviza.utils.DialogHelper;
import com.lanviza.utils.PermissionUtils;

public class UpdateDialogs {

    /**
     * Implemented by AutoUpdater; each press of a button on the optional prompt calls one of
     * these.
     */
    public interface UpdateActions {
        void startInAppUpdate(Activity activity);

        void openInBrowser(Activity activity);

        // user declined
        void decline();
    }

    public interface UpdateRequiredListener {
        void onInstall();

        void onExit();
    }

    /**
     * Starts indeterminate with a maximum of 0, so the caller must set a maximum and turn
     * indeterminate off before real progress shows. It cannot be cancelled, and the key listener
     * is how the caller handles keys such as Back.
     */
    public static ProgressDialog createProgressDialog(final Context context, String appName, String newVersion, DialogInterface.OnKeyListener keyListener) {
        String title = "Please wait!";
        String message = "Downloading " + appName + " " + newVersion;
        ProgressDialog progressDialog = DialogHelper.newProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMax(0);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnKeyListener(keyListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The format receives progress and maximum, so 512 of 2048 shows as "512 KB/2048 KB";
            // it is set only on Ice Cream Sandwich and later.
            progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
        }
        return progressDialog;
    }

    public static AlertDialog createUpdateAvailableDialog(
            final Activity activity,
            String newVersion,
            final UpdateActions actions) {

        String title = "New version is available!";
        String message = "Would you like to download and install version \"" + newVersion + "\" ?";

        AlertDialog.Builder builder = DialogHelper.newAlertBuilder(activity);
        // Not cancellable, so Back does not close it and one of the two buttons must be chosen.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_popup_sync)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without the install permission, the in-app path is skipped and the
                        // download opens in a browser.
                        if (PermissionUtils.hasInstallPackagesPermission(activity)) {
                            try {
                                actions.startInAppUpdate(activity);
                            } catch (ActivityNotFoundException exc) {
                                Log.w(LogTags.TAG, "Native activity couldn't launch for auto update. Falling back to browser.");
                                actions.openInBrowser(activity);
                            }
                        } else {
                            actions.openInBrowser(activity);
                        }
                    }
                })

                .setNegativeButton("No", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In AutoUpdater this resets the parsed update and reports USER_DECLINED.
                        actions.decline();
                    }
                });
        return builder.create();
    }

    public static AlertDialog createMandatoryUpdateDialog(Activity activity, final UpdateRequiredListener listener) {
        // Both buttons only notify the listener; what Install and Exit App actually do is up to
        // it.
        return DialogHelper.newAlertBuilder(activity).setTitle("Update required!")
                .setMessage("Update is mandatory. In order to continue using the app, please install the new version.")
                .setCancelable(false)
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onInstall();
                    }
                })
                .setNegativeButton("Exit App", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onExit();
                    }
                })
                .setIcon(android.R.drawable.ic_popup_sync)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean consumeMe = false;
                        // Back is consumed for both key down and key up, so it cannot close the
                        // dialog; any other key returns false and gets default handling.
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                consumeMe = true;
                                break;
                        }
                        return consumeMe;
                    }
                })
                .setOnCancelListener(null)
                .create();
    }
}
