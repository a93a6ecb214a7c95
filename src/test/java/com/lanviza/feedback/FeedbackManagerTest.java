/*
 * Drives FeedbackManager from a shake to a sent report under Robolectric: sensor events go through
 * the shadow SensorManager, the prompt is found as the latest AlertDialog, and the feedback screen
 * is built from the intent that the host activity started. Each test gets a new StandInServer and
 * an ActivityProvider registered before the host activity exists, and ProvideFeedbackActivity is
 * declared so the manager can find it. The tests check what reaches the server, what stays in
 * BundleStore, how many prompts are allowed, the browser link used when a feedback URL is set, and
 * the shake detector's timing rule.
 */
package com.lanviza.feedback;

import static com.lanviza.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanviza.FeedbackOptions;
import com.lanviza.LogTags;
import com.lanviza.TestSupport;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.session.ActivityProvider;
import com.lanviza.stubs.StandInServer;
import com.lanviza.utils.BundleStore;
import com.lanviza.utils.Constants;
import com.lanviza.utils.ViewUtils;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackManagerTest {

    private StandInServer server;
    private ActivityProvider provider;
    private Activity activity;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Sensor timestamps in nanoseconds, kept in a field so that each shake continues from where
     * the last one stopped and time never runs backwards.
     */
    private long clock = 1_000_000_000L;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(0);
        provider = TestSupport.activityProvider();
        TestSupport.declare(ProvideFeedbackActivity.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Added to the shadow manager so the accelerometer can be found and sensor events reach
        // the registered listeners.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        server.stop();
        // a screen left open by a test is not paused by the host
        ProvideFeedbackActivity.visible = false;
    }

    private FeedbackManager manager(int maxPrompts) {
        // Feedback goes to the server's /feedback path at scale 1 with no encryption and no
        // surface provider; maxPrompts is the only value the tests vary.
        return new FeedbackManager(provider, TestSupport.session(server.getUrl() + "/feedback",
                TestSupport.config(1f, false, maxPrompts), false, null), activity, sensorManager);
    }

    /** Accelerometer samples, 50 ms apart, over the threshold for 300 ms. */
    private void shake() {
        // Seven samples, with i from 0 to 6, fall between clock + 50 ms and clock + 350 ms, so
        // they span 300 ms.
        for (int i = 0; i <= 6; i++) {
            clock += 50_000_000L;
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setTimestamp(clock).setValues(new float[]{20, 5, 9.8f}).build());
        }
        // Runs whatever the detector posted to the main thread, such as showing the prompt.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog prompt() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so only a dialog that is showing counts as a
        // prompt.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private ProvideFeedbackActivity openedScreen() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProvideFeedbackActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent so that the screen receives its extras, such as the bundle
        // id.
        return Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup().get();
    }

    private static int nextBundleId() {
        // Reads the id counter by storing and then removing an empty map; with ids counting up by
        // one, a probe of 41 means the next stored bundle gets 42.
        int probe = BundleStore.getInstance().store(new HashMap<>());
        BundleStore.getInstance().remove(probe);
        return probe + 1;
    }

    @Test
    public void aShakePromptsAndYesSendsTheFeedbackWithTheScreenshotToTheService() throws Exception {
        FeedbackManager manager = manager(3);
        manager.startSensing();
        shake();

        AlertDialog dialog = prompt();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work on the main thread run, which starts the feedback screen.
        shadowOf(Looper.getMainLooper()).idle();

        ProvideFeedbackActivity screen = openedScreen();
        int bundleId = screen.getIntent().getIntExtra(Constants.EXTRA_BUNDLE_ID, -1);
        View root = screen.getWindow().getDecorView();
        ImageView screenshot = (ImageView) ViewUtils.findByClass(root, ImageView.class).get(0);
        // The screenshot keeps the window's 320-pixel width because the config's scale is 1.
        assertEquals(320, ((BitmapDrawable) screenshot.getDrawable()).getBitmap().getWidth());
        ((EditText) ViewUtils.findByClass(root, EditText.class).get(0)).setText("The save button does nothing");
        ((Button) ViewUtils.findByClass(root, Button.class).get(0)).performClick();
        // Sending finishes the screen only after the upload has gone through, so the assertions
        // below run once the server has it.
        await(screen::isFinishing);

        StandInServer.Upload upload = server.getUploads().get(0);
        assertEquals("/feedback", upload.path);
        assertEquals("The save button does nothing", upload.params.get("text"));
        assertEquals("token-1", upload.params.get(Constants.KEY_SESSION_TOKEN));
        assertEquals("user-7", upload.params.get(Constants.KEY_USER_ID));
        // Attributes are sent as a JSON object string built from the plan=pro map in
        // TestSupport.session.
        assertEquals("{\"plan\":\"pro\"}", upload.params.get(Constants.KEY_ATTRIBUTES));
        // The bytes FF D8 start a JPEG file, so the body is the encoded screenshot.
        assertEquals((byte) 0xFF, upload.body[0]);
        assertEquals((byte) 0xD8, upload.body[1]);
        // A successful send removes the bundle.
        assertNull(BundleStore.getInstance().get(bundleId));
    }

    @Test
    public void theScreenRefusesEmptyTextAndStaysWhenTheSendFails() throws Exception {
        // triggerShake goes straight to the feedback screen without a prompt, as the null check
        // below shows.
        manager(3).triggerShake();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prompt());
        ProvideFeedbackActivity screen = openedScreen();
        View root = screen.getWindow().getDecorView();
        EditText text = (EditText) ViewUtils.findByClass(root, EditText.class).get(0);
        Button send = (Button) ViewUtils.findByClass(root, Button.class).get(0);

        send.performClick();
        // Empty text is stopped on the screen with an error on the field, before any request is
        // made.
        assertEquals("Please enter your feedback", text.getError().toString());

        // With the server stopped the upload fails; the screen stays open, shows a toast and keeps
        // its bundle, so a retry still has the screenshot.
        server.stop();
        text.setText("Hello");
        send.performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Feedback could not be sent, please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertNotNull(BundleStore.getInstance().get(screen.getIntent().getIntExtra(Constants.EXTRA_BUNDLE_ID, -1)));
        assertTrue(server.getUploads().isEmpty());
    }

    @Test
    public void noDropsTheBundleAndThePromptCountStopsAtTheMaximum() {
        FeedbackManager manager = manager(2);
        manager.startSensing();
        // The id that the first shake's bundle will get.
        int first = nextBundleId();
        shake();
        assertNotNull(prompt());

        // dismissDialog gives the prompt back and reshowDialog shows it again on the same bundle
        manager.dismissDialog();
        assertNull(prompt());
        // reshowDialog brings the prompt back for the same bundle without counting as a new
        // prompt; if it did count, the second shake below would find no prompt with a maximum of
        // two.
        manager.reshowDialog();
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Answering No removes the prompt's bundle.
        assertNull(BundleStore.getInstance().get(first));

        shake();
        // The second prompt's bundle gets the next id, first + 1.
        assertNotNull(BundleStore.getInstance().get(first + 1));
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        shake();
        // Two prompts have been shown, the maximum for manager(2), so this shake shows none.
        assertNull(prompt());
    }

    @Test
    public void aFeedbackUrlOpensTheBrowserWithTheSessionParameters() {
        FeedbackManager manager = manager(3);
        // With a feedback URL set, a shake opens that URL in the browser instead of the feedback
        // screen.
        manager.setOptions(new FeedbackOptions("https://app.example/feedback"));
        manager.triggerShake();
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri uri = intent.getData();
        assertEquals("app.example", uri.getHost());
        // getQueryParameter decodes once and the value is still percent-encoded, so the session
        // URL sits in the link encoded twice.
        assertEquals("https%3A%2F%2Flanviza.example%2Fs%2F1", uri.getQueryParameter("sessionUrl"));
        assertEquals("user-7", uri.getQueryParameter("user"));
        assertEquals("android", uri.getQueryParameter("platform"));
        assertEquals(activity.getPackageName(), uri.getQueryParameter("packageName"));
        assertEquals("Home", uri.getQueryParameter("screenName"));
        assertNotNull(uri.getQueryParameter("timestamp"));
    }

    @Test
    public void anAppWithoutTheActivityGetsTheLogLine() {
        // The entry is removed before the manager is built because the constructor is where the
        // check and the log line happen.
        shadowOf(activity.getPackageManager()).removeActivity(TestSupport.component(ProvideFeedbackActivity.class));
        manager(3);
        assertTrue(ShadowLog.getLogsForTag(LogTags.TAG).stream()
                .anyMatch(log -> log.msg.startsWith("ProvideFeedbackActivity is not listed in your Manifest")));
    }

    @Test
    public void theShakeWindowNeeds250MsAnd75PercentOfSamplesOverTheThreshold() {
        // An array so that the lambda can increment it.
        int[] shakes = {0};
        ShakeDetector detector = new ShakeDetector();
        detector.setCallback(() -> shakes[0]++);
        // 200 ms over the threshold is too short; at 250 ms it is a shake
        for (int ms = 0; ms <= 250; ms += 50) {
            detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(ms * 1_000_000L).setValues(new float[]{20, 0, 0}).build());
            // Samples from 0 to 200 ms span at most 200 ms; the sample at 250 ms completes the
            // window and counts as one shake.
            assertEquals(ms < 250 ? 0 : 1, shakes[0]);
        }
        // over 400 ms, every third sample over the threshold is not a shake
        for (int ms = 300; ms <= 700; ms += 50) {
            // Only the samples at 300, 450 and 600 ms are over the threshold: three of nine, a
            // third, well under 75 percent.
            float x = ms % 150 == 0 ? 20 : 1;
            detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(ms * 1_000_000L).setValues(new float[]{x, 0, 0}).build());
        }
        assertEquals(1, shakes[0]);
    }
}
