/*
 * Plays two roles, chosen in onCreate by the intent's action. With the install status action it
 * reports the installer's result and finishes at once. Otherwise it shows a progress dialog,
 * downloads the APK from the downloadUrl extra on a worker thread, and installs it on the main
 * thread. The two threads share the progress dialog through posts to a main-looper Handler, and
 * share the cancelled flag set by the back key, which ends the download loop and keeps later posts
 * from acting. A static listener, set by the app and shared by all instances, is told of
 * acceptance, failure and install start, and is checked for null at each call.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.lanviza.update.UpdateDialogs;
import com.lanviza.utils.DialogHelper;
import com.lanviza.utils.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update's APK under a progress dialog and hands it to the package installer through
 * a PackageInstaller session, which needs no file uri. The installer's status comes back to this
 * activity; when it asks for the user, the installer's screen is launched.
 */
public class AutoUpdateActivity extends Activity {

    /**
     * Callbacks the app registers through setListener; each of them is called on the main thread.
     */
    public interface AutoUpdateListener {
        void onUpdateAccepted();

        void onUpdateFailed();

        void onInstallStarted();

        void onInstallFailed();
    }

    /**
     * The action of the intent that the installer's pending intent starts; it marks an instance
     * that only reports status.
     */
    static final String ACTION_INSTALL_STATUS = "com.lanviza.action.INSTALL_STATUS";
    private static final int KB = 1024;

    /**
     * Static, so it also reaches the status-reporting instance that the installer starts later;
     * while null, the calls are skipped.
     */
    private static AutoUpdateListener listener;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog progressDialog;
    /**
     * Volatile because the main thread sets it from the back key while the download thread reads
     * it between reads.
     */
    private volatile boolean cancelled = false;

    public static void setListener(AutoUpdateListener updateListener) {
        listener = updateListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A status answer gets no dialog and no download; it reports and closes.
        if (ACTION_INSTALL_STATUS.equals(intent.getAction())) {
            onInstallStatus(intent);
            finish();
            return;
        }
        progressDialog = UpdateDialogs.createProgressDialog(this, intent.getStringExtra("appName"),
                intent.getStringExtra("newVersion"), new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Keys other than back keep their usual handling.
                        if (keyCode != KeyEvent.KEYCODE_BACK) {
                            return false;
                        }
                        // Back is swallowed both on down and on up, so the dialog never closes on
                        // its own; only the first up acts, since cancelled then stays true and
                        // fail must not run twice.
                        if (event.getAction() == KeyEvent.ACTION_UP && !cancelled) {
                            cancelled = true;
                            fail();
                        }
                        return true;
                    }
                });
        progressDialog.show();
        if (listener != null) {
            listener.onUpdateAccepted();
        }
        final String downloadUrl = intent.getStringExtra("downloadUrl");
        // A fixed name in the cache dir, overwritten by each download.
        final File apk = new File(getCacheDir(), "update.apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(downloadUrl, apk);
            }
        }, "lanviza-update-download").start();
    }

    private void download(String downloadUrl, final File apk) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            try {
                // Only 200 counts; any other answer, including other 2xx codes, becomes an
                // IOException and takes the failure path below.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // Whole kilobytes, rounded down: 5,000,000 bytes gives 4882, and an unknown length
                // of -1 gives 0, which makes the dialog indeterminate.
                final int totalKb = connection.getContentLength() / KB;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8 * KB];
                    int read;
                    int done = 0;
                    // cancelled is checked before each read, so after back the loop ends at the
                    // next chunk and the streams close.
                    while (!cancelled && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        // ProgressDialog must be changed on the main thread, so each chunk of up
                        // to 8 KB posts one update carrying its own final copies of the counts.
                        final int doneKb = done / KB;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setIndeterminate(totalKb <= 0);
                                progressDialog.setMax(totalKb);
                                progressDialog.setProgress(doneKb);
                            }
                        });
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Runs after the streams are closed; if back came meanwhile, fail has already run and
            // nothing is installed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        DialogHelper.dismissSafely(progressDialog);
                        install(apk);
                    }
                }
            });
        } catch (final IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reported even when cancelled, but fail runs only when the user has not
                    // cancelled, as cancelling has already called it.
                    ErrorReporter.report("Update download failed", e);
                    if (!cancelled) {
                        fail();
                    }
                }
            });
        }
    }

    private void fail() {
        DialogHelper.dismissSafely(progressDialog);
        if (listener != null) {
            listener.onUpdateFailed();
        }
        finish();
    }

    private void install(File apk) {
        try {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            // Full install: the session carries the whole APK, not a split.
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    byte[] buffer = new byte[8 * KB];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    // fsync makes the written bytes durable before the stream closes and the
                    // session is committed.
                    session.fsync(out);
                }
                // The answer comes back as an intent that starts this activity with the status
                // action, where onCreate routes it to onInstallStatus.
                Intent status = new Intent(this, AutoUpdateActivity.class).setAction(ACTION_INSTALL_STATUS);
                PendingIntent receiver = PendingIntent.getActivity(this, 0, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // Commit only hands the session over; its result arrives later through the pending
                // intent, not here.
                session.commit(receiver.getIntentSender());
            }
        } catch (IOException | RuntimeException e) {
            ErrorReporter.report("Update install failed", e);
            if (listener != null) {
                listener.onInstallFailed();
            }
        }
        // Finishes whether or not the commit went through; the status is handled by a new
        // instance.
        finish();
    }

    /**
     * The installer's answer to the commit: it may ask for the user, who confirms on the
     * installer's own screen.
     */
    private void onInstallStatus(Intent intent) {
        // A missing status counts as failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            try {
                // The carried intent opens the installer's confirmation screen; onInstallStarted
                // follows only if starting it did not throw.
                startActivity((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
                if (listener != null) {
                    listener.onInstallStarted();
                }
            } catch (RuntimeException e) {
                ErrorReporter.report("Package installer could not start", e);
                if (listener != null) {
                    listener.onInstallFailed();
                }
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS && listener != null) {
            listener.onInstallFailed();
        }
    }
}
