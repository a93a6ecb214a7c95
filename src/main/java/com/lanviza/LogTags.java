package com.lanviza;

/**
 * The tag under which the SDK logs.
 */
public class LogTags {
    public static final String TAG = "Lanviza";
}
