/*
 * Runs one scripted Robolectric test as a program and exits with its outcome. main passes the
 * server url to the Host test through a system property. The test first fakes what the device and
 * manifest would supply, then drives ExampleActivity and the SDK screens it starts, one after
 * another. For each screen started, it pauses the app's controller, builds the new activity from
 * the recorded intent, runs the main looper until that screen finishes, and resumes. The helpers
 * post input or run the main looper, so work posted by clicks, taps and worker threads is done
 * before the next check.
 */
package com.lanviza.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.utils.ViewUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Hosts ExampleActivity under Robolectric, which plays Android: the app's manifest entries, the
 * device's sensor and network, the package installer, and the user once through an update, a few
 * screenshot rounds, a tap, and a shake with a feedback. Argument: the stand-in service's url.
 */
public class ExampleLauncher {

    public static void main(String[] args) {
        // A system property, since JUnit builds Host itself and passes it no arguments; args[0]
        // must be present or this line throws.
        System.setProperty("lanviza.example.server", args[0]);
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("example failed: " + failure.getTrace());
        }
        // Exits 0 only when the single test passed and 1 otherwise; System.exit also ends the
        // process without waiting for non-daemon threads still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Android SDK 35 under Robolectric; native graphics mode gives views and bitmaps real pixels,
     * so screenshots and the JPEG sent with feedback hold real image data.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {

        @Test
        public void playTheUser() throws Exception {
            String server = System.getProperty("lanviza.example.server");
            Application app = RuntimeEnvironment.getApplication();
            // Done before the activity is built, so the SDK's screens and the install permission
            // are known by the time ExampleActivity's onCreate runs.
            declareInManifest(app);
            SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            // Registers an accelerometer so the sensor manager can report one; the shake below
            // sends its events to listeners through it.
            shadowOf(sensors).addSensor(accelerometer);
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            // newInstance leaves the type name unset, so it is written by reflection to let
            // getTypeName answer WIFI.
            ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

            // setup runs create, start and resume, so the update offer made in onCreate is already
            // the latest dialog afterwards.
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class,
                    new Intent(app, ExampleActivity.class).putExtra("serverUrl", server)).setup();
            ExampleActivity activity = controller.get();

            System.out.println("== The user accepts the update");
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog: " + shadowOf(offer).getTitle() + " " + shadowOf(offer).getMessage());
            // The positive button starts AutoUpdateActivity; Robolectric records the started
            // intent instead of launching it, so the activity is built by hand below.
            click(offer, DialogInterface.BUTTON_POSITIVE);
            // As Android does, the app's screen pauses while another is on top, and resumes after.
            controller.pause();
            ActivityController<AutoUpdateActivity> updating = Robolectric.buildActivity(AutoUpdateActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup();
            // Returns once the activity has downloaded the APK and tried the install, or has
            // failed, since each of these paths calls finish.
            runMainLoopUntil(updating.get()::isFinishing);
            updating.pause().stop().destroy();
            // The package installer took the APK and asks the user to confirm.
            Intent status = shadowOf(app).getNextStartedActivity()
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
            // The installer's answer built as an activity: onCreate sees the status action and
            // starts the confirmation intent carried in EXTRA_INTENT, then finishes.
            Robolectric.buildActivity(AutoUpdateActivity.class, status).setup().pause().stop().destroy();
            // The confirmation intent that onInstallStatus started is now the latest started
            // activity, so its CONFIRM_INSTALL action is printed.
            System.out.println("installer launched: " + shadowOf(app).getNextStartedActivity().getAction());
            controller.resume();

            System.out.println("== Screenshot rounds, and a tap on Order that changes the screen");
            // At the 500 ms period, about three screenshot rounds run in 1.5 s, and whatever they
            // post to the main thread runs meanwhile.
            runMainLoopFor(1500);
            // A down and then an up at the button's centre, the pair a real tap delivers.
            tap(activity, activity.orderButton, MotionEvent.ACTION_DOWN);
            tap(activity, activity.orderButton, MotionEvent.ACTION_UP);
            runMainLoopFor(1500);

            System.out.println("== The user shakes the device and sends feedback");
            long time = 0;
            // Seven readings 50 ms apart (timestamps in nanoseconds, 50 to 350 ms), each of
            // magnitude sqrt(20^2 + 5^2 + 9.8^2), about 22.8 m/s², more than twice gravity.
            for (int i = 0; i < 7; i++) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setTimestamp(time += 50_000_000L).setValues(new float[]{20, 5, 9.8f}).build());
            }
            // Gives the main thread 200 ms to show the prompt the shake brings up.
            runMainLoopFor(200);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog: " + shadowOf(prompt).getTitle() + " " + shadowOf(prompt).getMessage());
            // The positive answer starts ProvideFeedbackActivity, again only recorded, so it is
            // built below.
            click(prompt, DialogInterface.BUTTON_POSITIVE);
            controller.pause();
            ActivityController<ProvideFeedbackActivity> feedbackScreen = Robolectric.buildActivity(
                    ProvideFeedbackActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
            ProvideFeedbackActivity feedback = feedbackScreen.get();
            // In this screen's layout the feedback field and Send are the only EditText and
            // Button, so index 0 finds each of them.
            View root = feedback.getWindow().getDecorView();
            ((EditText) ViewUtils.findByClass(root, EditText.class).get(0)).setText("Checkout is slow");
            ((Button) ViewUtils.findByClass(root, Button.class).get(0)).performClick();
            // The screen finishes only after a successful send; a failed one shows a toast and
            // stays open, and the wait then times out after 15 s.
            runMainLoopUntil(feedback::isFinishing);
            feedbackScreen.pause().stop().destroy();
            controller.resume();
            System.out.println("feedback screen closed after sending");

            // Destroying the screen runs onDestroy, which cancels the screenshot timer before the
            // server's record is read.
            controller.pause().stop().destroy();
            // A plain GET on the server's received path; its body is printed as UTF-8 text.
            try (InputStream in = new URL(server + "/received").openStream()) {
                System.out.println("== The service received:\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }

        private static void declareInManifest(Application app) {
            // Registers both SDK activities under the app's package, as manifest entries would,
            // and lists the install-packages permission as requested.
            for (Class<?> declared : new Class<?>[]{ProvideFeedbackActivity.class, AutoUpdateActivity.class}) {
                ActivityInfo info = new ActivityInfo();
                info.name = declared.getName();
                info.packageName = app.getPackageName();
                shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
            }
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                    new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES};
        }

        private static void click(AlertDialog dialog, int button) {
            dialog.getButton(button).performClick();
            // Runs what the click posted, such as dismissing the dialog or starting an activity,
            // before the caller looks for the result.
            shadowOf(Looper.getMainLooper()).idle();
        }

        private static void tap(ExampleActivity activity, View view, int action) {
            int[] l = new int[2];
            view.getLocationOnScreen(l);
            // Sent through the window's callback, the activity, the way a touch from the system
            // arrives, at the view's centre in screen coordinates; a 200 by 50 button at (0, 100)
            // is touched at (100, 125).
            activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, l[0] + view.getWidth() / 2f, l[1] + view.getHeight() / 2f, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }

        /**
         * Waits on real time, not the looper's clock; ms must stay well under the 15 s limit of
         * runMainLoopUntil, or that method throws.
         */
        private static void runMainLoopFor(long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            runMainLoopUntil(() -> System.currentTimeMillis() > end);
        }

        /** Android's main thread: runs what is posted to it until the condition holds (15 s at most). */
        private static void runMainLoopUntil(BooleanSupplier condition) throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            // The condition is checked before each round, so a condition already true costs only
            // the final idle.
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("timed out");
                }
                // idle runs everything due on the main looper; the sleep then gives worker threads
                // and the screenshot timer time to progress.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // One more pass, for work posted during the round that made the condition true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
