package com.lanviza.modules.screenshot;

import com.lanviza.library.http.HttpResponseHandler;

import java.util.Map;

/**
 * An upload kept for resending: the params, the bytes that were sent and their callback.
 */
class PendingScreenshot {

    final Map<String, String> params;
    final byte[] data;
    final HttpResponseHandler callback;

    PendingScreenshot(Map<String, String> params, byte[] data, HttpResponseHandler callback) {
        this.params = params;
        this.data = data;
        this.callback = callback;
    }
}
