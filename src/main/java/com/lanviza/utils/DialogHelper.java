/*
 * Creates alert and progress dialogs for a context and dismisses a dialog while tolerating null
 * and a window that is already gone.
 */
package com.lanviza.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.lanviza.LogTags;

public class DialogHelper {

    public static AlertDialog.Builder newAlertBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static ProgressDialog newProgressDialog(Context context) {
        return new ProgressDialog(context);
    }

    /**
     * Dismissing a dialog whose window is already gone throws; that is logged, not passed on.
     */
    public static void dismissSafely(Dialog dialog) {
        // A null dialog is a no-op.
        if (dialog == null) {
            return;
        }
        // RuntimeException also covers the IllegalArgumentException that Android throws when the
        // dialog's window is no longer attached.
        try {
            dialog.dismiss();
        } catch (RuntimeException e) {
            Log.d(LogTags.TAG, "Dialog already gone", e);
        }
    }
}
