package com.lanviza.library.json;

import java.util.Map;

import org.json.JSONObject;

/**
 * A session's attributes as a JSON object.
 */
public class JsonWrapper extends JSONObject {

    public JsonWrapper(Map<String, String> attributes) {
        super(attributes);
    }
}
