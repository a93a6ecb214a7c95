package com.lanviza.library.http;

/**
 * Answers one HTTP request; callers override what they need.
 */
public class HttpResponseHandler {

    /**
     * The request got a 2xx answer with this body.
     */
    public void onSuccess(String response) {
    }

    /**
     * The request failed; response is the body of an error answer, or null when none came.
     */
    public void onFailure(Throwable error, String response) {
    }
}
