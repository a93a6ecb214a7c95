package com.lanviza.session;

import android.graphics.Bitmap;

import com.lanviza.modules.screenshot.RawFrame;
import com.lanviza.utils.Cipher;

/**
 * The recorded session on the lanviza service: its token and url, the cipher for its screenshots
 * (null sends them unencrypted) and the latest frame captured.
 */
public class Recorder {

    private final String token;
    private final String url;
    private final Cipher cipher;
    private Bitmap lastBitmap;
    private RawFrame lastFrame;

    public Recorder(String token, String url, Cipher cipher) {
        this.token = token;
        this.url = url;
        this.cipher = cipher;
    }

    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }

    public Cipher getCipher() {
        return cipher;
    }

    public void recordBitmap(Bitmap bitmap) {
        lastBitmap = bitmap;
        lastFrame = null;
    }

    public void recordFrame(RawFrame frame) {
        lastFrame = frame;
        lastBitmap = null;
    }
}
