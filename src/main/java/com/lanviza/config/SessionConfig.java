package com.lanviza.config;

import com.lanviza.modules.views.ViewFilter;

import org.json.JSONObject;

/**
 * The session's options. The scale is the one that screenshots and touch points share.
 */
public class SessionConfig {

    private final long screenshotInterval;
    private final int quality;
    private final float scale;
    private final boolean restricted;
    private final boolean labelTrackingEnabled;
    private final int maxFeedbackPrompts;
    private final JSONObject feedbackSettings;
    private final ViewFilter viewFilter;

    /**
     * @param screenshotInterval ms between screenshots
     * @param quality            JPEG quality, 0-100
     * @param restricted         screenshots only while a network is up
     * @param feedbackSettings   carried into the feedback bundle as is
     */
    public SessionConfig(long screenshotInterval, int quality, float scale, boolean restricted,
                         boolean labelTrackingEnabled, int maxFeedbackPrompts,
                         JSONObject feedbackSettings, ViewFilter viewFilter) {
        this.screenshotInterval = screenshotInterval;
        this.quality = quality;
        this.scale = scale;
        this.restricted = restricted;
        this.labelTrackingEnabled = labelTrackingEnabled;
        this.maxFeedbackPrompts = maxFeedbackPrompts;
        this.feedbackSettings = feedbackSettings;
        this.viewFilter = viewFilter;
    }

    public long getScreenshotInterval() {
        return screenshotInterval;
    }

    public int getQuality() {
        return quality;
    }

    public float getScale() {
        return scale;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isLabelTrackingEnabled() {
        return labelTrackingEnabled;
    }

    public int getMaxFeedbackPrompts() {
        return maxFeedbackPrompts;
    }

    public JSONObject getFeedbackSettings() {
        return feedbackSettings;
    }

    public ViewFilter getViewFilter() {
        return viewFilter;
    }
}
