package com.aldevex.app;

import android.content.Context;

import com.aldevex.app.activities.RegistrationActivity.SearchItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import storage.LocalDataStore;

/**
 * Reads a list the server sent, kept in LocalDataStore under the tag of the view it is for.
 */
public class DbDataLoader {

    /** The stored list under key; empty when nothing or no list is stored. */
    public static ArrayList<SearchItem> loadFromDb(Context context, String key) {
        String stored = LocalDataStore.getInstance(context).getValue(key);
        try {
            return CountryCodeLoader.parseItems(stored == null || stored.isEmpty() ? null : new JSONArray(stored));
        } catch (JSONException e) {
            AppLogger.error("DbDataLoader", "loadFromDb: " + key, e);
            return new ArrayList<>();
        }
    }
}
