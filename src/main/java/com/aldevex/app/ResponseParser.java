package com.aldevex.app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads fields of the server's JSON answers. An answer that is not a JSON object reads as empty.
 */
public class ResponseParser {

    private static JSONObject parse(String response) {
        try {
            return new JSONObject(response);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /** The answer's status, 1 for success; 0 when it is missing or the answer doesn't parse. */
    public static int getStatus(String response) {
        return getInt(response, "status", 0);
    }

    public static int getInt(String response, String key, int defaultValue) {
        return parse(response).optInt(key, defaultValue);
    }

    /** The field as text, "" when it is missing. */
    public static String getString(String response, String key) {
        return getStringOrDefault(response, key, "");
    }

    public static String getStringOrDefault(String response, String key, String defaultValue) {
        JSONObject json = parse(response);
        return json.has(key) && !json.isNull(key) ? json.optString(key) : defaultValue;
    }

    public static String getMessage(String response) {
        return getString(response, "message");
    }
}
