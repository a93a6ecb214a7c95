/*
 * Logs an error at error level under the SDK's tag, with the throwable's stack trace.
 */
package com.lanviza.utils;

import android.util.Log;

import com.lanviza.LogTags;

public class ErrorReporter {

    public static void report(String message, Throwable error) {
        Log.e(LogTags.TAG, message, error);
    }
}
