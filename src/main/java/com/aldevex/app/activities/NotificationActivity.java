package com.aldevex.app.activities;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationActivity extends AppCompatActivity {

    public static void openPage(Context context, int page, String title, String message) {
    }
}
