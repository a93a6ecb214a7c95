/*
 * Keeps a weak reference to the most recently resumed activity and clears it when that same
 * activity pauses. getCurrentActivity therefore returns null between a pause and the next resume,
 * or once the activity has been collected.
 */
package com.lanviza.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the app's resumed activity. The caller registers it with
 * Application.registerActivityLifecycleCallbacks; the activity is held weakly.
 */
public class ActivityProvider implements Application.ActivityLifecycleCallbacks {

    /**
     * Starts as an empty reference, so get returns null before any activity resumes.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);

    public Activity getCurrentActivity() {
        return current.get();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Compares identity, so a late pause from an older activity, arriving after another has
        // resumed, does not clear the newer one.
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    /**
     * The remaining lifecycle callbacks play no part in tracking and do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
