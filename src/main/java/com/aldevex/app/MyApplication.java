package com.aldevex.app;

import android.app.Application;

import java.util.ArrayList;

public class MyApplication extends Application {

    /** Profiles handed between the result list and the profile viewer, kept out of the Intents. */
    private static ArrayList<Profile> cachedProfiles;

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.init(this);
    }

    public static void cacheProfiles(ArrayList<Profile> profiles) {
        cachedProfiles = profiles;
    }

    public static ArrayList<Profile> getCachedProfiles() {
        return cachedProfiles;
    }

    public static void clearCachedProfiles() {
        cachedProfiles = null;
    }
}
