/*
 * Runs ScreenshotTask against real activities under Robolectric and checks what it sends: the JPEG
 * upload to a StandInServer with its form fields, and the view-tree and on-screen-text messages
 * handed to a RecordingSink. The listener records each run's outcome, an error or a quality value,
 * and runOnce waits on it because capture happens on the main looper and the upload on other
 * threads. Further tests cover skipped and repeated frames, encrypted resends, ad views, GL
 * surfaces read on their own queue, one-off captures through captureOnce, and IntervalTracker's
 * rule.
 */
package com.lanviza.modules.screenshot;

import static com.lanviza.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.TestAdView;
import com.lanviza.TestSupport;
import com.lanviza.modules.capture.CaptureBlocker;
import com.lanviza.session.Recorder;
import com.lanviza.config.SessionConfig;
import com.lanviza.library.rest.JsonWrapper;
import com.lanviza.messages.Message;
import com.lanviza.session.ActivityProvider;
import com.lanviza.session.SessionInfo;
import com.lanviza.stubs.StandInServer;
import com.lanviza.utils.Cipher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTaskTest {

    /**
     * A white vertical layout with a red 200 by 100 greeting and a password field holding secret,
     * so tests can check masking and pixel changes.
     */
    public static class ScreenActivity extends Activity {
        TextView greeting;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.WHITE);
            greeting = new TextView(this);
            greeting.setText("Hello");
            greeting.setBackgroundColor(Color.RED);
            layout.addView(greeting, 200, 100);
            EditText password = new EditText(this);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setText("secret");
            layout.addView(password);
            setContentView(layout);
        }
    }

    /**
     * Appends a 100 by 50 TestAdView, whose class sits under com.google.android.gms.ads, to the
     * same layout.
     */
    public static class AdActivity extends ScreenActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ((LinearLayout) greeting.getParent()).addView(new TestAdView(this), 100, 50);
        }
    }

    /** An app's GL view: its queue takes what is to run on the GL thread. */
    public static class GlView extends View {
        /**
         * The test polls this queue and runs the Runnable on a thread of its own, the way an app's
         * GL thread would.
         */
        final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();

        public GlView(Context context) {
            super(context);
        }
    }

    public static class GlActivity extends Activity {
        GlView glView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            glView = new GlView(this);
            LinearLayout layout = new LinearLayout(this);
            // At 8 by 4 pixels, glReadPixels fills 32 entries and the decoded frame is 8 pixels
            // wide.
            layout.addView(glView, 8, 4);
            setContentView(layout);
        }
    }

    /**
     * Records outcomes: each run is expected to end in onError or onQuality, which is what runOnce
     * waits for; onInterval adds nothing to heard.
     */
    static class Listener implements ScreenshotTask.ScreenshotListener {
        final List<String> heard = new CopyOnWriteArrayList<>();

        @Override
        public void onError() {
            heard.add("error");
        }

        @Override
        public void onInterval(long timeMs) {
        }

        @Override
        public void onQuality(int quality) {
            heard.add("quality " + quality);
        }
    }

    private StandInServer server;
    private ActivityProvider provider;
    private ActivityController<? extends Activity> controller;
    private final TestSupport.RecordingSink sink = new TestSupport.RecordingSink();
    private final Listener listener = new Listener();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(0);
        provider = TestSupport.activityProvider();
        // Gives uploads a network value of WIFI; restrictedAndOfflineReportsAnError turns the
        // network off.
        TestSupport.network(true);
    }

    private void show(Class<? extends Activity> activity) {
        controller = Robolectric.buildActivity(activity).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ScreenshotTask task(SessionConfig config, SessionInfo session) {
        ScreenshotTask task = new ScreenshotTask(sink, config, session, provider, listener);
        // Points uploads at the server's /screenshots path.
        task.setRestClient(new JsonWrapper(server.getUrl() + "/screenshots"));
        return task;
    }

    private void runOnce(ScreenshotTask task, int uploads) throws Exception {
        // The size before the run, so the await below waits for this run's outcome and not an
        // earlier one.
        int heard = listener.heard.size();
        task.run();
        // The views are captured on the main thread, so the looper must run for the task to get a
        // frame.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> listener.heard.size() > heard);
        assertEquals(uploads, server.getUploads().size());
    }

    @Test
    public void uploadsTheScaledScreenWithItsViewTreeAndText() throws Exception {
        show(ScreenActivity.class);
        SessionConfig config = TestSupport.config(0.5f, false, 3);
        SessionInfo session = TestSupport.session(server.getUrl(), config, false, null);
        ScreenshotTask task = task(config, session);

        runOnce(task, 1);

        StandInServer.Upload upload = server.getUploads().get(0);
        assertEquals("token-1", upload.params.get("sessionToken"));
        // This is the task's first upload, so seq is 1; the same seq goes into both messages
        // below.
        assertEquals("1", upload.params.get("seq"));
        assertEquals("0", upload.params.get("type"));
        assertTrue(upload.params.containsKey("timestamp") && upload.params.containsKey("lastScreenshotTime"));
        // There was no earlier capture, so the interval sent is 0.
        assertEquals("0", upload.params.get("interval"));
        assertEquals("WIFI", upload.params.get("network"));
        Bitmap jpeg = BitmapFactory.decodeByteArray(upload.body, 0, upload.body.length);
        // A scale of 0.5 halves the 320-pixel-wide window to 160.
        assertEquals(320 / 2, jpeg.getWidth());
        // onQuality received the uploaded byte count.
        assertEquals("quality " + upload.body.length, listener.heard.get(0));

        assertEquals(2, sink.messages.size());
        Message tree = sink.messages.get(0);
        Message text = sink.messages.get(1);
        // The two messages arrive in order: the view tree first, then the text on screen.
        assertEquals(23, tree.getInt("type"));
        assertEquals(28, text.getInt("type"));
        assertEquals(1, tree.getJSONObject("data").getInt("seq"));
        assertEquals(1, text.getJSONObject("data").getInt("seq"));
        String treeJson = tree.toString();
        // The password's text appears masked as ***** in the tree and does not appear at all in
        // the on-screen text.
        assertTrue(treeJson.contains("\"*****\"") && !treeJson.contains("secret"));
        String onScreen = text.getJSONObject("data").getJSONArray("textOnScreen").toString();
        assertTrue(onScreen.contains("\"Hello\"") && !onScreen.contains("secret"));
    }

    @Test
    public void anUnchangedScreenIsNotSentAgainAndAChangedOneIs() throws Exception {
        show(ScreenActivity.class);
        SessionConfig config = TestSupport.config(1f, false, 3);
        ScreenshotTask task = task(config, TestSupport.session(server.getUrl(), config, false, null));
        runOnce(task, 1);

        // Nothing changed on screen; the sleep gives any upload time to arrive before the count is
        // checked.
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(1, server.getUploads().size());

        ((ScreenActivity) controller.get()).greeting.setBackgroundColor(Color.BLUE);
        // Only sent uploads take a sequence number: the skipped run used none, so this one is 2.
        runOnce(task, 2);
        assertEquals("2", server.getUploads().get(1).params.get("seq"));
    }

    @Test
    public void anEncryptedUploadThatFailedIsResentEncrypted() throws Exception {
        show(ScreenActivity.class);
        int port = server.getPort();
        // The port is kept so the server can be restarted at the same URL that the task already
        // uses.
        server.stop();
        SessionConfig config = TestSupport.config(1f, false, 3);
        ScreenshotTask task = task(config, TestSupport.session(server.getUrl(), config, true, null));
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> listener.heard.contains("error"));
        // A failed upload sends no view-tree or text messages.
        assertTrue(sink.messages.isEmpty());

        server = TestSupport.startServer(port);
        runOnce(task, 1);
        StandInServer.Upload upload = server.getUploads().get(0);
        assertTrue(upload.encrypted);
        // The body is a 16-byte IV followed by AES/CBC/PKCS5Padding ciphertext under
        // TestSupport.KEY; decrypting it gives the JPEG at its full 320-pixel width.
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(TestSupport.KEY, "AES"),
                new IvParameterSpec(Arrays.copyOf(upload.body, 16)));
        byte[] jpeg = aes.doFinal(Arrays.copyOfRange(upload.body, 16, upload.body.length));
        assertEquals(320, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // Even the successful resend adds no messages to the sink.
        assertTrue(sink.messages.isEmpty());
    }

    @Test
    public void nothingIsCapturedWhilePausedBlockedOrNotRecording() throws Exception {
        show(ScreenActivity.class);
        SessionConfig config = TestSupport.config(1f, false, 3);
        ScreenshotTask paused = task(config, TestSupport.session(server.getUrl(), config, false, null));
        paused.setPaused(true);
        paused.run();
        // An idle main looper shows that nothing was posted, so no capture began.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        CaptureBlocker.setBlocked(true);
        try {
            // Blocking applies to every task, so the finally resets it for the steps and tests
            // that follow.
            task(config, TestSupport.session(server.getUrl(), config, false, null)).run();
            assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        } finally {
            CaptureBlocker.setBlocked(false);
        }

        // A Recorder with no token or session URL leaves the session not recording.
        SessionInfo notRecording = new SessionInfo(TestSupport.app(), new Recorder(null, null, null), config,
                server.getUrl(), "app-token", "user-7", null, "Home", "project-3", null);
        task(config, notRecording).run();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        // A frame that can't be encrypted doesn't stop later captures.
        ScreenshotTask task = task(config, TestSupport.session(server.getUrl(), config, false, null));
        // Five bytes is not an AES key length, so encrypting this frame fails.
        task.setCipher(new Cipher(new byte[5]));
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        // Calls run until one of them leaves work on the main looper, which shows that captures go
        // on after the failure.
        await(() -> {
            task.run();
            return !shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    @Test
    public void restrictedAndOfflineReportsAnError() {
        SessionConfig config = TestSupport.config(1f, true, 3);
        TestSupport.network(false);
        // Restricted mode with no network reports an error at once, without a shown activity or a
        // looper run, and reports nothing else.
        task(config, TestSupport.session(server.getUrl(), config, false, null)).run();
        assertEquals(Arrays.asList("error"), listener.heard);
    }

    @Test
    public void anAdViewAddsItsNetworkAndRectangle() throws Exception {
        show(AdActivity.class);
        SessionConfig config = TestSupport.config(1f, false, 3);
        // The surface class has no view on screen, so the requester's own capture is used.
        runOnce(task(config, TestSupport.session(server.getUrl(), config, false, GlView.class)), 1);

        // The extra field arrives URL-encoded; once decoded it is JSON whose ads array names the
        // network, taken from the view's class, and gives its rect.
        JSONObject ad = new JSONObject(Uri.decode(server.getUploads().get(0).params.get("extra")))
                .getJSONArray("ads").getJSONObject(0);
        assertEquals("admob", ad.getString("network"));
        JSONArray rect = ad.getJSONArray("rect");
        // Index 2 minus index 0 and index 3 minus index 1 give the ad view's 100 by 50 size.
        assertEquals(100, rect.getInt(2) - rect.getInt(0));
        assertEquals(50, rect.getInt(3) - rect.getInt(1));
    }

    @Test
    public void aGlViewIsReadOnItsGlQueueAndItsRawFrameDecoded() throws Exception {
        show(GlActivity.class);
        SessionConfig config = TestSupport.config(1f, false, 3);
        ScreenshotTask task = task(config, TestSupport.session(server.getUrl(), config, false, GlView.class));
        task.run();
        // Once the main looper has run, the task has put its reader on the GL view's queue instead
        // of reading pixels itself.
        shadowOf(Looper.getMainLooper()).idle();
        Runnable reader = ((GlActivity) controller.get()).glView.queue.poll();
        // Runs off the main thread as a GL thread would; the frame it reads is the one from
        // EGLImpl.
        Thread glThread = new Thread(reader);
        glThread.start();
        glThread.join();
        await(() -> !listener.heard.isEmpty());

        byte[] body = server.getUploads().get(0).body;
        Bitmap frame = BitmapFactory.decodeByteArray(body, 0, body.length);
        assertEquals(8, frame.getWidth());
        // GL rows come bottom-first and are flipped, so row 0 is EGLImpl's red top half and row 3
        // its blue bottom half.
        assertTrue(Color.red(frame.getPixel(0, 0)) > 200 && Color.blue(frame.getPixel(0, 0)) < 60);
        assertTrue(Color.blue(frame.getPixel(0, 3)) > 200 && Color.red(frame.getPixel(0, 3)) < 60);

        // The app leaves its GL screen: the next upload is the views' screen, not the old frame.
        GlView glView = ((GlActivity) controller.get()).glView;
        LinearLayout layout = (LinearLayout) glView.getParent();
        layout.removeView(glView);
        TextView text = new TextView(controller.get());
        text.setText("Bye");
        text.setBackgroundColor(Color.GREEN);
        layout.addView(text, 200, 100);
        // Repeats run until the second upload arrives.
        await(() -> {
            task.run();
            return server.getUploads().size() == 2;
        });
        body = server.getUploads().get(1).body;
        frame = BitmapFactory.decodeByteArray(body, 0, body.length);
        // 470 is the window's full height, so this upload is a capture of the views and not the 8
        // by 4 GL frame.
        assertEquals(470, frame.getHeight());
        // At (300, 400), outside the 200 by 100 text view, both red and green are high, unlike
        // either colour of the old frame.
        assertTrue(Color.green(frame.getPixel(300, 400)) > 200 && Color.red(frame.getPixel(300, 400)) > 200);
    }

    @Test
    public void captureOnceHandsOverTheScreenOrNullWhenNoFrameComes() throws Exception {
        show(ScreenActivity.class);
        SessionConfig config = TestSupport.config(1f, false, 3);
        List<SessionData> results = new ArrayList<>();
        ScreenshotTask.captureOnce(TestSupport.session(server.getUrl(), config, false, null), provider, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper runs, a screen of views is handed over at the full 320-pixel width.
        assertEquals(320, results.get(0).getScreenshot().getWidth());

        show(GlActivity.class);
        // With a GL surface provider, the reader waits on a queue that no thread drains here.
        ScreenshotTask.captureOnce(TestSupport.session(server.getUrl(), config, false, GlView.class), provider, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds of looper time, the callback is called with null.
        assertEquals(2, results.size());
        assertNull(results.get(1));
    }

    @Test
    public void theIntervalGrowsWithSlowCapturesAndNeverFallsBelowTheSetting() {
        IntervalTracker interval = new IntervalTracker(1000);
        // The expected values fit ten times the recorded time with the setting as a floor: 50
        // gives 500, raised to 1000; 500 gives 5000; 10 gives 100, back up to 1000.
        interval.record(50);
        assertEquals(1000, interval.getInterval());
        interval.record(500);
        assertEquals(5000, interval.getInterval());
        interval.record(10);
        assertEquals(1000, interval.getInterval());
    }
}
