/*
 * Shows the feedback screen for one bundle, found in the BundleStore by the id in the intent, and
 * sends what the user writes. send checks the text, turns the bundle's plain values into request
 * params, compresses the screenshot, and posts them through the REST client. The reply arrives on
 * the main thread: success drops the bundle and closes the screen, and failure re-enables Send.
 * The bundle stays in the store until a send succeeds, so a failed attempt can be retried with the
 * same data.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanviza.FeedbackOptions;
import com.lanviza.library.http.HttpResponseHandler;
import com.lanviza.library.rest.JsonWrapper;
import com.lanviza.utils.BundleStore;
import com.lanviza.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The feedback screen: the bundle's screenshot, a text field and a Send button, built in code.
 * Sending posts the text, the bundle's session values and the screenshot as JPEG to the bundle's
 * server url.
 */
public class ProvideFeedbackActivity extends Activity {

    /**
     * True only between onResume and onPause of an instance; volatile so other threads read the
     * latest value.
     */
    public static volatile boolean visible = false;

    static final String EMPTY_TEXT_ERROR = "Please enter your feedback";
    static final String SEND_FAILED_MESSAGE = "Feedback could not be sent, please try again";
    private static final int JPEG_QUALITY = 90;

    private int bundleId;
    private HashMap<String, Object> bundle;
    private EditText feedbackText;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when the extra is missing.
        bundleId = getIntent().getIntExtra(Constants.EXTRA_BUNDLE_ID, -1);
        bundle = BundleStore.getInstance().get(bundleId);
        // With no bundle for this id, the screen closes before building any view.
        if (bundle == null) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Bitmap screenshot = (Bitmap) bundle.get(Constants.KEY_SCREENSHOT);
        if (screenshot != null) {
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            image.setImageBitmap(screenshot);
            // Height 0 with weight 1 gives the image the space left after the field and button;
            // adjustViewBounds keeps its aspect ratio.
            layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        feedbackText = new EditText(this);
        feedbackText.setHint("Your feedback");
        layout.addView(feedbackText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sendButton = new Button(this);
        sendButton.setText("Send");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        layout.addView(sendButton, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    private void send() {
        String text = feedbackText.getText().toString().trim();
        // Text made only of spaces trims to empty and is refused here, before anything is sent.
        if (text.isEmpty()) {
            feedbackText.setError(EMPTY_TEXT_ERROR);
            return;
        }
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, Object> entry : bundle.entrySet()) {
            Object value = entry.getValue();
            // Bitmaps and the options object are left out; every other non-null value goes as its
            // String.valueOf text.
            if (value != null && !(value instanceof Bitmap) && !(value instanceof FeedbackOptions)) {
                params.put(entry.getKey(), String.valueOf(value));
            }
        }
        // Put after the bundle's values, so it replaces any bundle entry named text.
        params.put("text", text);
        // Stays empty without a screenshot, and the request then has a zero-length body.
        byte[] jpeg = new byte[0];
        Bitmap screenshot = (Bitmap) bundle.get(Constants.KEY_SCREENSHOT);
        if (screenshot != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            screenshot.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            jpeg = out.toByteArray();
        }
        // Disabled while the request is out, so a second tap cannot send twice; only a failure
        // turns it back on.
        sendButton.setEnabled(false);
        // send is called from a click on the main thread, so the client posts its reply back to
        // the main looper and both callbacks may touch views.
        new JsonWrapper((String) bundle.get(Constants.KEY_SERVER_URL)).send(params, jpeg, new HttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // Dropped only after success, so a retry after a failure still finds the bundle.
                BundleStore.getInstance().remove(bundleId);
                finish();
            }

            @Override
            public void onFailure(Throwable error, String response) {
                sendButton.setEnabled(true);
                Toast.makeText(ProvideFeedbackActivity.this, SEND_FAILED_MESSAGE, Toast.LENGTH_LONG).show();
            }
        });
    }
}
