package com.lanviza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.TestSupport;
import com.lanviza.messages.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchRecorderTest {

    public static class FormActivity extends Activity {
        Button save;
        TextView ignored;
        final List<Integer> touches = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            save = new Button(this);
            save.setText("Save");
            save.setOnTouchListener((v, event) -> touches.add(event.getAction()) && false);
            layout.addView(save, 200, 60);
            ignored = text("Ignored", "ignored");
            layout.addView(ignored, 200, 60);
            EditText password = new EditText(this);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setText("secret");
            layout.addView(password);
            layout.addView(text("Private", "hidden"));
            layout.addView(text("Invisible", null));
            layout.getChildAt(4).setVisibility(View.INVISIBLE);
            layout.addView(text("Far", null));
            layout.getChildAt(5).setTranslationY(5000);
            TextView pin = text("4321", null);
            pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            layout.addView(pin);
            setContentView(layout);
        }

        private TextView text(String text, String tag) {
            TextView view = new TextView(this);
            view.setText(text);
            view.setTag(tag);
            return view;
        }
    }

    private FormActivity activity;
    private final TestSupport.RecordingSink sink = new TestSupport.RecordingSink();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FormActivity.class).setup().get();
    }

    private void tap(View view, int action) {
        int[] l = new int[2];
        view.getLocationOnScreen(l);
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, l[0] + 11, l[1] + 21, 0));
    }

    /** Asserts the last message's type and data, given as key, value pairs. */
    private void assertLast(int type, Object... data) throws Exception {
        Message message = sink.messages.get(sink.messages.size() - 1);
        assertEquals(type, message.getInt("type"));
        assertEquals(data.length / 2, message.getJSONObject("data").length());
        for (int i = 0; i < data.length; i += 2) {
            assertEquals(data[i + 1], message.getJSONObject("data").get((String) data[i]));
        }
    }

    @Test
    public void aHookedWindowRecordsScaledTapsAndKeysAndPassesThemOn() throws Exception {
        TouchRecorder.hook(activity.save, sink, TestSupport.config(0.5f, false, 3), TestSupport.FILTER);
        int[] l = new int[2];
        activity.save.getLocationOnScreen(l);
        tap(activity.save, MotionEvent.ACTION_DOWN);

        assertLast(3, "t", 0, "act", 0, "x", (int) ((l[0] + 11) * 0.5f), "y", (int) ((l[1] + 21) * 0.5f));
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN), activity.touches);

        activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertLast(3, "t", 1, "act", 0, "kc", KeyEvent.KEYCODE_A);
    }

    @Test
    public void labelsIgnoredViewsAndSuppression() throws Exception {
        TouchRecorder.Suppressor suppressor = TouchRecorder.hook(activity.save, sink, TestSupport.config(1f, false, 3), TestSupport.FILTER);
        assertSame(TouchRecorder.NO_OP, TouchRecorder.hook(activity.save, sink, TestSupport.config(1f, false, 3), TestSupport.FILTER));
        tap(activity.save, MotionEvent.ACTION_DOWN);
        tap(activity.save, MotionEvent.ACTION_UP);
        assertLast(26, "kind", 1, "label", "Save");

        int count = sink.messages.size();
        tap(activity.ignored, MotionEvent.ACTION_DOWN);
        suppressor.suppress();
        tap(activity.save, MotionEvent.ACTION_DOWN);
        assertEquals(count, sink.messages.size());
        assertEquals(3, activity.touches.size());

        suppressor.resume();
        tap(activity.save, MotionEvent.ACTION_DOWN);
        assertEquals(count + 1, sink.messages.size());
    }

    @Test
    public void theViewTreeMasksHiddenTextAndLeavesOutWhatIsNotShown() throws Exception {
        View[] roots = WindowLocator.getRootViews();
        View decor = activity.getWindow().getDecorView();
        assertTrue(Arrays.asList(roots).contains(decor));
        Set<String> text = new HashSet<>();
        ViewNode tree = ViewUtils.buildTree(Arrays.asList(roots), TestSupport.FILTER, 320, 470, text);

        String json = tree.toString();
        assertEquals("app", tree.getString("name"));
        assertEquals(decor.getClass().toString(), tree.getJSONArray("children").getJSONObject(0).getString("name"));
        assertTrue(json.contains("\"text\":\"Save\"") && json.contains("\"*****\""));
        for (String gone : new String[]{"secret", "4321", "Private", "Invisible", "Far"}) {
            assertFalse(gone, json.contains(gone) || text.contains(gone));
        }
        assertTrue(text.contains("Save"));

        int[] l = new int[2];
        activity.save.getLocationOnScreen(l);
        assertSame(activity.save, ViewUtils.findViewAt(decor, l[0] + 1, l[1] + 1));
        assertEquals("Save", ViewUtils.getLabel(activity.save));
        assertSame(activity.getWindow(), WindowLocator.getWindow(activity.save));
    }
}
