/*
 * Records touch and key input for a window by installing itself as that window's Window.Callback.
 * hook looks up the view's window, wraps its existing callback in a TouchRecorder and installs it,
 * and remembers the window in a weak map so the same window is not wrapped again. Each touch or
 * key is turned into a small map and sent to the Sink, then handed to the wrapped callback, whose
 * result is returned unchanged; the other callback methods just forward. When label tracking is
 * on, a press and release on views with the same label also send a label message. The Suppressor
 * returned by hook turns recording off and on without unhooking.
 */
package com.lanviza.utils;

import android.os.Build;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.Window.Callback;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.lanviza.config.SessionConfig;
import com.lanviza.dispatch.Sink;
import com.lanviza.messages.Message;
import com.lanviza.modules.views.ViewFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Wraps a window's Callback and records touch (MotionEvent.ACTION_*) and key
 * (KeyEvent.ACTION_*) events before passing them on to the original Callback.
 */
public class TouchRecorder implements Callback {
	/**
	 * Pauses and resumes recording for one hooked window; while paused, events still reach the
	 * wrapped callback.
	 */
	public interface Suppressor {
		void suppress();
		void resume();
	}

	/**
	 * Returned by hook when there is nothing to control, because the view has no window or its
	 * window was already hooked, so its calls affect no recorder.
	 */
	public static final Suppressor NO_OP = new Suppressor() {
		@Override
		public void suppress() {
		}

		@Override
		public void resume() {
		}
	};

	private void suppress() {
		this.suppressed = true;
	}

	private void resume() {
		this.suppressed = false;
	}

	private static final int TYPE_TOUCH = 0;
	private static final int TYPE_KEY = 1;
	private static final int ACTION_DOWN = 0;
	private static final int ACTION_UP = 1;
	private static final int ACTION_MOVE = 2;
	private static final int ACTION_CANCEL = 3;
	private static final int ACTION_OUTSIDE = 4;
	private static final int ACTION_POINTER_DOWN = 5;
	private static final int ACTION_POINTER_UP = 6;
	private static final int ACTION_HOVER_MOVE = 7;

	/**
	 * Windows already wrapped. Weak keys let a window be garbage collected; only the keys are
	 * read, and the value stored is true.
	 */
	private static final WeakHashMap<Window, Boolean> hookedWindows = new WeakHashMap<Window, Boolean>();
	/**
	 * When true, dispatchKeyEvent and dispatchTouchEvent skip recording and only forward.
	 */
	private boolean suppressed = false;
	private Sink sink;
	private SessionConfig config;
	private Callback delegate;
	private ViewFilter viewFilter;
	/**
	 * Label of the view under the last recorded ACTION_DOWN; reset to null whenever a new press
	 * arrives.
	 */
	private String triggerString;

	private void sendEvent(Map<String, Integer> map) {
		Message msg = new Message(3, map);
		sink.dispatch(msg);
	}

	public static Suppressor hook(View view, Sink sink, SessionConfig config, ViewFilter viewFilter) {
		Window window = WindowLocator.getWindow(view);
		if (null != window) {
			// Without this check a second hook would wrap the first recorder, and each event would
			// then be sent twice.
			if (!hookedWindows.containsKey(window)) {
				// The old callback becomes the delegate, so the window keeps its normal behavior
				// behind the recorder.
				Callback delegate = window.getCallback();
				final TouchRecorder recorder = new TouchRecorder(sink, config, delegate, viewFilter);
				hookedWindows.put(window, true);
				window.setCallback(recorder);
				return new Suppressor() {
					@Override
					public void suppress() {
						recorder.suppress();
					}

					@Override
					public void resume() {
						recorder.resume();
					}
				};
			}
		}
		return NO_OP;
	}

	public TouchRecorder(Sink sink, SessionConfig config, Callback delegate, ViewFilter viewFilter) {
		this.sink = sink;
		this.config = config;
		this.delegate = delegate;
		this.viewFilter = viewFilter;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent key) {
		if (suppressed) return delegate.dispatchKeyEvent(key);
		// Recording errors are swallowed so the key event still reaches the delegate below.
		try {
			Map<String, Integer> map = new HashMap<String, Integer>(4);
			map.put("t", TYPE_KEY);
			map.put("act", key.getAction());
			map.put("kc", key.getKeyCode());
			sendEvent(map);
		} catch (Exception ignored) {
		}
		return delegate.dispatchKeyEvent(key);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return delegate.dispatchKeyShortcutEvent(event);
	}

	/**
	 * Called after the touch map is sent. ACTION_DOWN stores the view's label; a later ACTION_UP
	 * on a view with an equal label sends that label and returns. getLabel gives "" for a view
	 * with neither text nor description, so a press and release on two such views also match, with
	 * "". getAction keeps pointer index bits, so only the plain ACTION_DOWN and ACTION_UP values
	 * take part.
	 */
	private void recordTouch(MotionEvent event, View view) {
		int action = event.getAction();
		// a press and release on the same label is reported as a label event
		if (action == MotionEvent.ACTION_UP && triggerString != null) {
			String targetString = ViewUtils.getLabel(view);
			if (triggerString.equals(targetString)) {
				sendLabel(targetString);
				return;
			}
		}
		if (action == MotionEvent.ACTION_DOWN) {
			triggerString = ViewUtils.getLabel(view);
		}
	}

	private void sendLabel(String label) {
		Map<String, Object> map = new HashMap<>(2);
		map.put("kind", 1);
		map.put("label", label);
		Message msg = new Message(26, map);
		sink.dispatch(msg);
	}

	/**
	 * Hit-tests the root views from the last entry back to the first. It returns the deepest view
	 * under the raw screen point inside the first root that contains it, or null if no root
	 * contains the point.
	 */
	private View findViewAt(MotionEvent event) {
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		View[] views = WindowLocator.getRootViews();
		for (int i = 0; i < views.length; i++) {
			View view = views[views.length - 1 - i]; // Traversing views in reverse order
			View result = ViewUtils.findViewAt(view, x, y);
			if (result != null) return result;
		}
		return null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (suppressed) return delegate.dispatchTouchEvent(event);
		try {
			// A new press forgets the last press's label, also when it is ignored or on no view.
			if (event.getAction() == MotionEvent.ACTION_DOWN) triggerString = null;
			View view = findViewAt(event);
			if (view != null) {
				if (!viewFilter.isTouchIgnored(view)) {
					float xRaw = event.getRawX();
					float yRaw = event.getRawY();
					// The raw screen position is scaled by config and truncated toward zero: rawX
					// 540.7 at scale 0.5 gives 270.
					final int x = (int) (xRaw * config.getScale());
					final int y = (int) (yRaw * config.getScale());

					Map<String, Integer> map = new HashMap<>(4);
					map.put("t", TYPE_TOUCH);
					// This is the full action code, so pointer events include their pointer index
					// bits.
					map.put("act", event.getAction());
					map.put("x", x);
					map.put("y", y);
					sendEvent(map);

					if (config.isLabelTrackingEnabled()) {
						recordTouch(event, view);
					}
				}
			}
		} catch (Throwable e) {
			// Any Throwable while recording is logged, and the event is still delivered below.
			Log.e("TouchHelper", "Exception during dispatch", e);
		}
		return delegate.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		return delegate.dispatchTrackballEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return delegate.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return delegate.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public View onCreatePanelView(int featureId) {
		return delegate.onCreatePanelView(featureId);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return delegate.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return delegate.onPreparePanel(featureId, view, menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return delegate.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return delegate.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		delegate.onWindowAttributesChanged(attrs);
	}

	@Override
	public void onContentChanged() {
		delegate.onContentChanged();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		delegate.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onAttachedToWindow() {
		delegate.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		delegate.onDetachedFromWindow();
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		delegate.onPanelClosed(featureId, menu);
	}

	@Override
	public boolean onSearchRequested() {
		return delegate.onSearchRequested();
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		// Below Honeycomb the delegate is not asked, and null means no action mode is started.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return delegate.onWindowStartingActionMode(callback);
		} else {
			return null;
		}
	}

	@Override
	public boolean onSearchRequested(SearchEvent searchEvent) {
		return delegate.onSearchRequested(searchEvent);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		return delegate.onWindowStartingActionMode(callback, type);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			delegate.onActionModeStarted(mode);
		}
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			delegate.onActionModeFinished(mode);
		}
	}
}
