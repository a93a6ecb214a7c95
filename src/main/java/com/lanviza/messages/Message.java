package com.lanviza.messages;

import android.util.Log;

import com.lanviza.LogTags;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event that leaves the SDK: the JSONObject of its type and data, so that a sink can send it on.
 */
public class Message extends JSONObject {

    public Message(int type, Map<String, ?> data) {
        super();
        try {
            put("type", type);
            put("data", new JSONObject(data));
        } catch (JSONException e) {
            Log.d(LogTags.TAG, "Message error", e);
        }
    }
}
