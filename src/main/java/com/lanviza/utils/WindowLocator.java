/*
 * Finds windows and root views by reading Android framework internals through reflection. The
 * static block picks, for the running API level, the window-manager class and the name of its
 * singleton field; getRootViews reads the view list held by that singleton. getWindow tries the
 * Activity behind a view's context, then a private window field on older APIs, then the first
 * unpaused activity found in ActivityThread. Its failures give an empty array or null rather than
 * an exception.
 */
package com.lanviza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class WindowLocator {
	private static Class windowManagerClass;
	private static String windowManagerField;

	static {
		try {
			// A missing class is rethrown as a RuntimeException, which fails class initialization,
			// so later uses of WindowLocator throw.
			windowManagerClass = Class.forName(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "android.view.WindowManagerGlobal" : "android.view.WindowManagerImpl");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				windowManagerField = "sDefaultWindowManager";
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				windowManagerField = "sWindowManager";
			} else {
				windowManagerField = "mWindowManager";
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public static View[] getRootViews() {
		try {
			// Any failure here, such as a missing field, ends in the empty array below.
			Field viewsField = windowManagerClass.getDeclaredField("mViews");
			Field instanceField = windowManagerClass.getDeclaredField(windowManagerField);
			viewsField.setAccessible(true);
			instanceField.setAccessible(true);
			Object instance = instanceField.get(null);
			Object views = viewsField.get(instance);

			// The list is copied in its own order, which TouchRecorder.findViewAt walks from the
			// end.
			if (views instanceof ArrayList) {
				ArrayList list = (ArrayList) views;
				View[] array = new View[list.size()];
				for (int i = 0; i < array.length; i++) {
					array[i] = (View) list.get(i);
				}
				return array;
			}
			// Otherwise the field is expected to hold a View array; any other type fails the cast
			// and gives an empty array.
			return (View[]) views;

		} catch (Throwable e) {
			return new View[0];
		}
	}

	public static Window getWindow(View view) {
		Context context = view.getContext();
		if (context == null) {
			return null;
		}

		if (context instanceof Activity) {
			return ((Activity) context).getWindow();
		}

		try {
			// Below API 28, the window is read from the context's mPhoneWindow field. A context
			// without that field goes on to the lookups below.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				try {
					Field mPhoneWindow = context.getClass().getDeclaredField("mPhoneWindow");
					mPhoneWindow.setAccessible(true);
					return (Window) mPhoneWindow.get(context);
				} catch (NoSuchFieldException ignored) {
				}
			}

			// A wrapper whose base is not an Activity falls back to the unpaused-activity lookup
			// and gives null if that finds nothing.
			if (context instanceof ContextWrapper) {
				ContextWrapper wrapper = (ContextWrapper) context;
				Context baseContext = wrapper.getBaseContext(); // Try to unwrap activity
				if (baseContext instanceof Activity) {
					return ((Activity) baseContext).getWindow();
				}
				// baseContext wasn't an activity, so use reflection to inspect current activities
				Activity activity = getCurrentActivity();
				if (activity != null) {
					return activity.getWindow();
				}
				return null;
			}

			// Otherwise get the current resumed activity using reflection
			Activity activity = getCurrentActivity();
			if (activity == null) {
				return null;
			}
			return activity.getWindow();
		} catch (Throwable ignored) {

		}
		return null;
	}

	/**
	 * Get currently resumed activity using reflection.
	 */
	private static Activity getCurrentActivity() {
		try {
			Class activityThreadKlass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadKlass.getMethod("currentActivityThread").invoke(null);

			Field mActivitiesField = activityThreadKlass.getDeclaredField("mActivities");
			mActivitiesField.setAccessible(true);
			Map activities = (Map) mActivitiesField.get(activityThread);
			if (activities == null) {
				return null;
			}

			// Returns the activity of the first record, in the map's iteration order, whose paused
			// flag is false; it gives null if there is none or any reflective step fails.
			for (Object activityRecord : activities.values()) {
				Class activityRecordKlass = activityRecord.getClass();
				Field pausedField = activityRecordKlass.getDeclaredField("paused");
				pausedField.setAccessible(true);

				if (!pausedField.getBoolean(activityRecord)) {
					Field activityField = activityRecordKlass.getDeclaredField("activity");
					activityField.setAccessible(true);
					return (Activity) activityField.get(activityRecord);
				}
			}
		} catch (Throwable ignored) {
		}
		return null;
	}
}
