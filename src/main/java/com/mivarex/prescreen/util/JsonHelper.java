package com.mivarex.prescreen.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Gson helpers.
 */
public class JsonHelper {

    private static final String TAG = "JsonHelper";

    /**
     * Returns the object the JSON describes, or null for null or malformed input.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        // Gson's syntax and type errors are both JsonParseException subclasses, so either gives
        // null; other runtime exceptions still propagate.
        try {
            return new Gson().fromJson(json, clazz);
        } catch (JsonParseException e) {
            LogUtils.w(TAG, "fromJson failed: " + e);
            return null;
        }
    }
}
