package com.aldevex.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True for text that holds a value: not null, not empty and not the word "null". */
    public static boolean hasValue(String value) {
        return value != null && !value.trim().isEmpty() && !value.equals("null");
    }

    public static boolean hasValueOtherThan(String value, String other) {
        return hasValue(value) && !value.equals(other);
    }

    public static void openActivity(Context context, Class<?> activity) {
        context.startActivity(new Intent(context, activity));
    }
}
