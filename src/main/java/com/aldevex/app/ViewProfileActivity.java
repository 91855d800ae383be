package com.aldevex.app;

import android.app.Activity;

import com.aldevex.app.activities.RegistrationActivity;

public class ViewProfileActivity extends RegistrationActivity {

    public static class Navigator {
        public static void openTab(Activity activity, int tab) {
        }
    }
}
