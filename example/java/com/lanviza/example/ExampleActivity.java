/*
 * Builds a one-button shop screen in code, then wires the SDK around it in onCreate. The pieces
 * are an activity provider registered for lifecycle callbacks, a session config and session,
 * shake-driven feedback, a screenshot task run by a Timer, a touch hook on the Order button, and
 * an update offer. The same config, view filter and printing sink go to both the screenshot task
 * and the touch hook. onDestroy cancels the Timer, whose thread otherwise keeps running, and then
 * stops the screenshot task.
 */
package com.lanviza.example;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.config.SessionConfig;
import com.lanviza.dispatch.Sink;
import com.lanviza.feedback.FeedbackManager;
import com.lanviza.library.rest.JsonWrapper;
import com.lanviza.messages.Message;
import com.lanviza.modules.screenshot.ScreenshotTask;
import com.lanviza.modules.views.ViewFilter;
import com.lanviza.session.ActivityProvider;
import com.lanviza.session.Recorder;
import com.lanviza.session.SessionInfo;
import com.lanviza.update.AutoUpdater;
import com.lanviza.utils.TouchRecorder;

import java.util.Collections;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app's screen that builds the SDK in. The service's url comes in the "serverUrl" extra.
 */
public class ExampleActivity extends Activity {

    /**
     * Used both as the config's screenshot interval and as the Timer's period, so the two agree at
     * 500 ms.
     */
    static final long SCREENSHOT_INTERVAL_MS = 500;

    /**
     * Package-private so the launcher can find the button to tap.
     */
    Button orderButton;
    TextView status;
    ScreenshotTask screenshots;
    AutoUpdater updater;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText("Welcome to the shop");
        orderButton = new Button(this);
        orderButton.setText("Order");
        // A tap changes the screen visibly: the status turns into "Ordered!" on green, so the
        // screens before and after a tap differ.
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                status.setText("Ordered!");
                status.setBackgroundColor(Color.GREEN);
            }
        });
        layout.addView(status);
        layout.addView(orderButton);
        setContentView(layout);

        // Null when the intent has no such extra; every url below is then built on the text null.
        String serverUrl = getIntent().getStringExtra("serverUrl");
        ActivityProvider activityProvider = new ActivityProvider();
        // Registered on the application, not on this activity, so it hears lifecycle callbacks of
        // every activity of the app, including the SDK's own screens.
        getApplication().registerActivityLifecycleCallbacks(activityProvider);
        // Answers false to both checks for every view.
        ViewFilter viewFilter = new ViewFilter() {
            @Override
            public boolean isHidden(View view) {
                return false;
            }

            @Override
            public boolean isTouchIgnored(View view) {
                return false;
            }
        };
        // In the constructor's order: 500 ms between screenshots, JPEG quality 70, scale 0.5
        // shared by screenshots and touch points, not restricted to times a network is up, label
        // tracking on, at most 3 feedback prompts, empty feedback settings.
        SessionConfig config = new SessionConfig(SCREENSHOT_INTERVAL_MS, 70, 0.5f, false, true, 3, new JSONObject(), viewFilter);
        Recorder recorder = new Recorder("example-session", serverUrl + "/sessions/example-session", null);
        SessionInfo session = new SessionInfo(this, recorder, config, serverUrl + "/feedback", "example-app",
                "user-1", Collections.singletonMap("plan", "free"), "Shop", "example-project", null);

        // Handed the sensor manager; the launcher's accelerometer events reach the SDK through it,
        // and a shake is what brings up the feedback prompt there.
        new FeedbackManager(activityProvider, session, this, (SensorManager) getSystemService(Context.SENSOR_SERVICE)).startSensing();

        Sink sink = new Sink() {
            @Override
            public void dispatch(Message message) {
                System.out.println("sink: " + message);
            }
        };
        screenshots = new ScreenshotTask(sink, config, session, activityProvider, new ScreenshotTask.ScreenshotListener() {
            @Override
            public void onError() {
                System.out.println("screenshots: error");
            }

            @Override
            public void onInterval(long timeMs) {
            }

            @Override
            public void onQuality(int quality) {
                System.out.println("screenshots: uploaded " + quality + " bytes");
            }
        });
        // The task gets its own client for the screenshots path of the same server.
        screenshots.setRestClient(new JsonWrapper(serverUrl + "/screenshots"));
        timer = new Timer("screenshots");
        // First run at once, then every 500 ms on the timer's own thread, not on the main thread.
        timer.schedule(screenshots, 0, SCREENSHOT_INTERVAL_MS);

        // Only the Order button is hooked here.
        TouchRecorder.hook(orderButton, sink, config, viewFilter);

        updater = new AutoUpdater(new AutoUpdater.UpdateListener() {
            @Override
            public void onStarted() {
                System.out.println("update: onStarted");
            }

            @Override
            public void onFailed(int code) {
                System.out.println("update: onFailed(" + code + ")");
            }

            @Override
            public void onDismissed() {
                System.out.println("update: onDismissed");
            }
        });
        // put throws JSONException only for a null name or a non-finite number, neither of which
        // these literals can give, so the checked exception is rethrown unchecked.
        try {
            updater.parseData(new JSONObject().put("appName", "Shop").put("newVersion", "2.0")
                    .put("upgradeUrl", serverUrl + "/files/").put("downloadUrl", serverUrl + "/files/app.apk"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        updater.show(this, false);
    }

    @Override
    protected void onDestroy() {
        // Cancelling first stops further scheduled runs before the task itself is stopped; cancel
        // does not interrupt a run already under way.
        timer.cancel();
        screenshots.stop();
        super.onDestroy();
    }
}
