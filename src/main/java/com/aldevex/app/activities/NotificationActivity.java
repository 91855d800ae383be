/*
 * Turns a page number into a screen and starts it, with an optional toast. onCreate only passes
 * the notification's extras to openPage and then finishes, so this activity does not stay open.
 * Other code can call openPage directly with any context.
 */
package com.aldevex.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevex.app.ToastHelper;

/**
 * Opens the screen that a page number names: the redirect_page of the member details answer, or
 * the "page" extra of a notification (with its "title" and "message") that starts this activity.
 */
public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing page extra reads as 0, which falls through to the home screen.
        openPage(this, intent.getIntExtra("page", 0), intent.getStringExtra("title"), intent.getStringExtra("message"));
        finish();
    }

    /**
     * Page 1 the buzzer, 2 the buzzer OTP, 3 package details, any other the home screen. A message
     * (after its title, when there is one) shows as a toast; both may be null.
     */
    public static void openPage(Context context, int page, String title, String message) {
        Class<?> screen;
        switch (page) {
            case 1:
                screen = BuzzerActivity.class;
                break;
            case 2:
                screen = BuzzerOTPActivity.class;
                break;
            case 3:
                screen = MyPackageDetailsActivity.class;
                break;
            default:
                screen = HomeTabbedList.class;
        }
        Intent intent = new Intent(context, screen);
        // A context that is not an Activity, such as an application or service context, can only
        // start an activity in a new task. From an Activity, the new screen joins that activity's
        // task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (message != null) {
            // For title "Match" and message "New interest", the toast reads "Match: New interest".
            // With a null title it reads only "New interest".
            ToastHelper.show(context, title == null ? message : title + ": " + message);
        }
    }
}
