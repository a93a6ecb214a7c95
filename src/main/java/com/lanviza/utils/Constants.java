/*
 * Collects constants used across the SDK. These are a version string, the keys of the feedback
 * bundle's entries and an intent extra name. There are also prompt, log and error texts, and the
 * ad-network table that ScreenshotRequester.findAds walks.
 */
package com.lanviza.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keys, extras and texts shared across the SDK.
 */
public class Constants {

    /**
     * SessionInfo.getSdkVersion reports this value.
     */
    public static final String SDK_VERSION = "1.0.0";

    // Feedback bundle keys
    public static final String KEY_SESSION_TOKEN = "sessionToken";
    /**
     * Whoever reads a bundle must use these same constants to find what the writer stored under
     * each key.
     */
    public static final String KEY_SERVER_URL = "serverUrl";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_SESSION_TIME = "sessionTime";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_FEEDBACK_OPTIONS = "feedbackOptions";
    public static final String KEY_FEEDBACK_SETTINGS = "feedbackSettings";
    public static final String KEY_ATTRIBUTES = "attributes";
    public static final String KEY_SCREEN_NAME = "screenName";
    public static final String KEY_SCREENSHOT = "screenshot";
    public static final String KEY_APP_TOKEN = "appToken";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_DEVICE_MODEL = "deviceModel";
    public static final String KEY_OS_VERSION = "osVersion";
    public static final String KEY_APP_NAME = "appName";
    public static final String KEY_APP_VERSION = "appVersion";
    public static final String KEY_SDK_VERSION = "sdkVersion";
    public static final String KEY_LOCALE = "locale";
    public static final String KEY_PROJECT_ID = "projectId";

    /**
     * Names the intent extra that carries a BundleStore id, which the feedback screen passes to
     * BundleStore.get.
     */
    public static final String EXTRA_BUNDLE_ID = "com.lanviza.extra.BUNDLE_ID";

    public static final String FEEDBACK_PROMPT_TITLE = "Feedback";
    public static final String FEEDBACK_PROMPT_MESSAGE = "Would you like to send feedback about this screen?";
    public static final String LOG_FEEDBACK_PROMPT = "Showing feedback prompt";
    public static final String LOG_FEEDBACK_REQUESTED = "Feedback requested";

    /**
     * Texts for a failed screenshot and for a frame dropped as blank.
     */
    public static final String ERROR_MESSAGE = "Screenshot failed";
    public static final String NULL_FRAME_MESSAGE = "Blank frame, not sent";
    public static final String SCREENSHOT_NETWORK_KEY = "network";

    /**
     * The type of the GL view's field that takes queued events.
     */
    public static final String QUEUE_TYPE_NAME = "java.util.concurrent.ConcurrentLinkedQueue";

    /**
     * Ad views by class-name prefix, with the network each belongs to.
     */
    public static final Map<String, String> AD_NETWORKS = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps this insertion order, so findAds checks networks in this order and
        // lists each root's ads grouped by network. Each prefix ends in a dot, so it covers only
        // classes inside that package and not a package whose name merely starts the same.
        AD_NETWORKS.put("com.google.android.gms.ads.", "admob");
        AD_NETWORKS.put("com.facebook.ads.", "facebook");
        AD_NETWORKS.put("com.applovin.", "applovin");
        AD_NETWORKS.put("com.unity3d.ads.", "unity");
    }
}
