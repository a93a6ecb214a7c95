package com.lanviza.update;

import static com.lanviza.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lanviza.TestSupport;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.stubs.StandInServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdaterTest {

    private final List<String> heard = new ArrayList<>();
    private final AutoUpdater updater = new AutoUpdater(new AutoUpdater.UpdateListener() {
        @Override
        public void onStarted() {
            heard.add("started");
        }

        @Override
        public void onFailed(int code) {
            heard.add("failed " + code);
        }

        @Override
        public void onDismissed() {
            heard.add("dismissed");
        }
    });
    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        File folder = Files.createTempDirectory("apk").toFile();
        Files.write(new File(folder, "app.apk").toPath(), new byte[20000]);
        server = new StandInServer(0, folder);
        server.start();
        TestSupport.declare(AutoUpdateActivity.class, Manifest.permission.REQUEST_INSTALL_PACKAGES);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static JSONObject update(String downloadUrl) throws Exception {
        return new JSONObject().put("appName", "Notes").put("newVersion", "2.0")
                .put("upgradeUrl", "https://app.example/notes").put("downloadUrl", downloadUrl);
    }

    private AlertDialog offer(String downloadUrl) throws Exception {
        updater.parseData(update(downloadUrl));
        updater.show(activity, false);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Offers the update, says Yes and starts the update screen. */
    private AutoUpdateActivity accept(String downloadUrl) throws Exception {
        click(offer(downloadUrl), DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AutoUpdateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AutoUpdateActivity.class, intent).setup().get();
    }

    /** The installer's answer, delivered to the receiver that the update screen gave it. */
    private void installerAnswers(int status, Intent confirm) {
        Intent receiver = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(AutoUpdateActivity.class.getName(), receiver.getComponent().getClassName());
        receiver.putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm);
        Robolectric.buildActivity(AutoUpdateActivity.class, receiver).setup();
    }

    @Test
    public void yesDownloadsTheApkAndLaunchesTheInstaller() throws Exception {
        AlertDialog dialog = offer(server.getUrl() + "/files/app.apk");
        assertTrue(shadowOf(dialog).getMessage().toString().contains("\"2.0\""));

        AutoUpdateActivity screen = accept(server.getUrl() + "/files/app.apk");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading Notes 2.0", shadowOf(progress).getMessage().toString());
        await(screen::isFinishing);
        assertEquals(19, progress.getMax());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        installerAnswers(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(confirm.getAction(), shadowOf(TestSupport.app()).getNextStartedActivity().getAction());
        assertEquals(List.of("failed " + AutoUpdater.UPDATED, "dismissed"), heard);
    }

    @Test
    public void aFailedOrCancelledDownloadOrInstallEndsAsTheCallbacksSay() throws Exception {
        AutoUpdateActivity screen = accept(server.getUrl() + "/files/missing.apk");
        await(screen::isFinishing);
        assertEquals(List.of("failed " + AutoUpdater.UPDATED, "failed " + AutoUpdater.DOWNLOAD_FAILED), heard);

        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            screen = accept("http://127.0.0.1:" + silent.getLocalPort() + "/app.apk");
            ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.isFinishing());
            assertEquals("failed " + AutoUpdater.DOWNLOAD_FAILED, heard.get(3));
        }

        String apk = server.getUrl() + "/files/app.apk";
        await(accept(apk)::isFinishing);
        installerAnswers(PackageInstaller.STATUS_FAILURE, null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(apk, browser.getDataString());
    }

    @Test
    public void eachRefusalReportsItsCode() throws Exception {
        click(offer("x"), DialogInterface.BUTTON_NEGATIVE);
        updater.parseData(new JSONObject().put("newVersion", "2.0"));
        updater.show(activity, false);
        assertEquals(List.of("failed " + AutoUpdater.USER_DECLINED, "failed " + AutoUpdater.PARSE_FAILED), heard);
        assertFalse(updater.isShowing());

        offer("");
        updater.parseData(update("x"));
        updater.show(null, false);
        shadowOf(activity.getPackageManager()).removeActivity(TestSupport.component(AutoUpdateActivity.class));
        offer("x");
        TestSupport.declare(AutoUpdateActivity.class);
        offer("x");
        assertEquals(List.of("failed " + AutoUpdater.EMPTY_URL, "failed " + AutoUpdater.NO_ACTIVITY,
                "failed " + AutoUpdater.MANIFEST_ACTIVITY_MISSING, "failed " + AutoUpdater.MANIFEST_PERMISSION_MISSING),
                heard.subList(2, 6));
    }

    @Test
    public void withoutThePermissionYesOpensTheBrowserAndDismissClosesTheDialog() throws Exception {
        AlertDialog dialog = offer("https://app.example/notes.apk");
        TestSupport.declare(AutoUpdateActivity.class);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://app.example/notes.apk", shadowOf(activity).getNextStartedActivity().getDataString());

        dialog = offer("https://app.example/notes.apk");
        updater.dismiss();
        assertFalse(dialog.isShowing());
        assertFalse(updater.isShowing());
    }

    @Test
    public void theMandatoryDialogReachesItsListenerAndSwallowsBack() {
        List<String> chosen = new ArrayList<>();
        AlertDialog dialog = UpdateDialogs.createMandatoryUpdateDialog(activity, new UpdateDialogs.UpdateRequiredListener() {
            @Override
            public void onInstall() {
                chosen.add("install");
            }

            @Override
            public void onExit() {
                chosen.add("exit");
            }
        });
        dialog.show();
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(dialog.isShowing());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("install", "exit"), chosen);
    }
}
