package com.lordevel.checkcapture.util;

/**
 * The capture library's log: forwards to android.util.Log, dropping debug and info lines while
 * quiet is set.
 */
public class Log {
    public static boolean quiet = false;

    public static void d(String tag, String message) {
        if (!quiet) android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (!quiet) android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        android.util.Log.w(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
