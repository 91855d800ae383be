package com.aldevex.app;

/**
 * Records problems the app meets on the way (bad answers, failed calls) in the log.
 */
public class ErrorReporter {

    public static void report(String message) {
        AppLogger.warn("ErrorReporter", message);
    }

    public static void report(String message, Throwable throwable) {
        AppLogger.error("ErrorReporter", message, throwable);
    }
}
