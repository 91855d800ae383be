package com.aldevex.app;

import android.content.Context;

import com.aldevex.app.activities.RegistrationActivity.SearchItem;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the option lists shipped in assets/options.json: each key a picker opens maps to its
 * list of {"value", "label"} items.
 */
public class CountryCodeLoader {

    private static JSONObject options;

    /** The list under key; empty when there is none. */
    public static ArrayList<SearchItem> load(Context context, String key) {
        try {
            return parseItems(getOptions(context).optJSONArray(key));
        } catch (Exception e) {
            AppLogger.error("CountryCodeLoader", "load: " + key, e);
            return new ArrayList<>();
        }
    }

    private static synchronized JSONObject getOptions(Context context) throws Exception {
        if (options == null) {
            try (InputStream in = context.getAssets().open("options.json")) {
                options = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return options;
    }

    /** Items of a list in the option format; null or a bad list gives an empty list. */
    public static ArrayList<SearchItem> parseItems(JSONArray array) {
        ArrayList<SearchItem> items = new ArrayList<>();
        if (array == null) {
            return items;
        }
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                items.add(new SearchItem(item.getString("value"), item.getString("label")));
            }
        } catch (JSONException e) {
            AppLogger.error("CountryCodeLoader", "parseItems", e);
        }
        return items;
    }
}
