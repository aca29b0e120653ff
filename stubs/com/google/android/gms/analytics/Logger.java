/*
 * Stand-in for Google Analytics' logger (com.google.android.gms.analytics.Logger): prints through
 * android.util.Log at the level set.
 */
package com.google.android.gms.analytics;

public class Logger {
    private static final String TAG = "GAv4";

    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;
    }

    private int logLevel = LogLevel.WARNING;

    public void setLogLevel(int level) {
        logLevel = level;
    }

    void verbose(String message) {
        if (logLevel <= LogLevel.VERBOSE) android.util.Log.v(TAG, message);
    }
}
