/*
 * Keeps strings in one private SharedPreferences file, opened through the application context so
 * no activity is held. getInstance builds a new wrapper on each call, and all wrappers share the
 * same file, so there is no in-memory state to keep in step. Writes use apply, which returns
 * before the data reaches disk.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's local store: the member's details answer, lists the server sent (under the tag of the
 * view they are for), saved search values and fetched profile details.
 */
public class LocalDataStore {

    private static final String USER_DATA = "user_data_response";
    /**
     * Profiles are stored under this prefix plus the user id, so user 42 is kept under profile_42.
     */
    private static final String PROFILE = "profile_";
    private final SharedPreferences store;

    private LocalDataStore(Context context) {
        store = context.getApplicationContext().getSharedPreferences("local_data_store", Context.MODE_PRIVATE);
    }

    public static LocalDataStore getInstance(Context context) {
        return new LocalDataStore(context);
    }

    public void clear() {
        // Wipes everything in the file: the member details, cached lists, saved values and every
        // profile.
        store.edit().clear().apply();
    }

    /** Keeps the member's details answer (log-in, details or a saved registration page). */
    public void store(String userDetails) {
        putValue(USER_DATA, userDetails);
    }

    public String getUserData() {
        return getValue(USER_DATA);
    }

    public String getValue(String key) {
        // A key never stored reads as null.
        return store.getString(key, null);
    }

    public void putValue(String key, String value) {
        store.edit().putString(key, value).apply();
    }

    public String getProfile(String userId) {
        return getValue(PROFILE + userId);
    }

    public void saveProfile(String userId, String details) {
        putValue(PROFILE + userId, details);
    }

    public void invalidateProfile(String userId) {
        store.edit().remove(PROFILE + userId).apply();
    }
}
