package com.lanviza.modules.screenshot;

import static com.lanviza.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.TestSupport;
import com.lanviza.config.SessionConfig;
import com.lanviza.library.rest.JsonWrapper;
import com.lanviza.messages.Message;
import com.lanviza.session.ActivityProvider;
import com.lanviza.session.SessionInfo;
import com.lanviza.stubs.StandInServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
    private ActivityController<ScreenActivity> controller;
    private final TestSupport.RecordingSink sink = new TestSupport.RecordingSink();
    private final Listener listener = new Listener();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(0);
        provider = TestSupport.activityProvider();
        TestSupport.network(true);
        controller = Robolectric.buildActivity(ScreenActivity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ScreenshotTask task(SessionConfig config, SessionInfo session) {
        ScreenshotTask task = new ScreenshotTask(sink, config, session, provider, listener);
        task.setRestClient(new JsonWrapper(server.getUrl() + "/screenshots"));
        return task;
    }

    private void runOnce(ScreenshotTask task, int uploads) throws Exception {
        int heard = listener.heard.size();
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> listener.heard.size() > heard);
        assertEquals(uploads, server.getUploads().size());
    }

    @Test
    public void uploadsTheScaledScreenWithItsViewTreeAndText() throws Exception {
        SessionConfig config = TestSupport.config(0.5f, false, 3);
        SessionInfo session = TestSupport.session(server.getUrl(), config, false, null);
        ScreenshotTask task = task(config, session);

        runOnce(task, 1);

        StandInServer.Upload upload = server.getUploads().get(0);
        assertEquals("token-1", upload.params.get("sessionToken"));
        assertEquals("1", upload.params.get("seq"));
        assertEquals("0", upload.params.get("type"));
        assertTrue(upload.params.containsKey("timestamp") && upload.params.containsKey("lastScreenshotTime"));
        assertEquals("0", upload.params.get("interval"));
        assertEquals("WIFI", upload.params.get("network"));
        Bitmap jpeg = BitmapFactory.decodeByteArray(upload.body, 0, upload.body.length);
        assertEquals(320 / 2, jpeg.getWidth());
        assertEquals("quality " + upload.body.length, listener.heard.get(0));

        assertEquals(2, sink.messages.size());
        Message tree = sink.messages.get(0);
        Message text = sink.messages.get(1);
        assertEquals(23, tree.getInt("type"));
        assertEquals(28, text.getInt("type"));
        assertEquals(1, tree.getJSONObject("data").getInt("seq"));
        assertEquals(1, text.getJSONObject("data").getInt("seq"));
        String treeJson = tree.toString();
        assertTrue(treeJson.contains("\"*****\"") && !treeJson.contains("secret"));
        String onScreen = text.getJSONObject("data").getJSONArray("textOnScreen").toString();
        assertTrue(onScreen.contains("\"Hello\"") && !onScreen.contains("secret"));
    }
}
