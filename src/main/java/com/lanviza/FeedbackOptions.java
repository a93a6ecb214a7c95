package com.lanviza;

/**
 * Options an app hands to FeedbackManager.setOptions; a feedback url sends the user to the app's
 * own feedback page instead of the in-app screen.
 */
public class FeedbackOptions {

    private final String feedbackUrl;

    public FeedbackOptions(String feedbackUrl) {
        this.feedbackUrl = feedbackUrl;
    }

    public String getFeedbackUrl() {
        return feedbackUrl;
    }
}
