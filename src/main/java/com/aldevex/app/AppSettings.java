package com.aldevex.app;

/**
 * Settings of this build of the app.
 */
public class AppSettings {

    /** Community details (caste, marital status) show in the result rows. */
    public static boolean showCommunityDetails = true;

    /** The state the location fields start with. */
    public static String getDefaultState() {
        return "Kerala";
    }
}
