/*
 * Thin static wrappers over android.util.Log at the debug, info, warn and error levels, with an
 * error overload that also logs a throwable's stack trace.
 */
package com.aldevex.app;

import android.util.Log;

public class AppLogger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
