package com.lanviza.modules.capture;

/**
 * Lets the app block screen capture, for instance while sensitive content shows.
 */
public class CaptureBlocker {

    private static volatile boolean blocked = false;

    public static boolean isBlocked() {
        return blocked;
    }

    public static void setBlocked(boolean block) {
        blocked = block;
    }
}
