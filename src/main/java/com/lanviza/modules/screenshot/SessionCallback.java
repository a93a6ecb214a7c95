/*
 * Receives the result of one capture; SingleShotCapture may hand it null.
 */
package com.lanviza.modules.screenshot;

public interface SessionCallback {
    void onComplete(SessionData sessionData);
}
