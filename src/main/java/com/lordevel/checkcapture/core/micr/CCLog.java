/*
 * Gates the MICR reader's logging by one level shared by all callers: debug lines need LEVEL_DEBUG
 * or above, info lines need LEVEL_INFO or above, and errors always pass.
 */
package com.lordevel.checkcapture.core.micr;

import com.lordevel.checkcapture.util.Log;

/**
 * The MICR reader's log, filtered by MicrReader's LEVEL_NONE, LEVEL_INFO and LEVEL_DEBUG.
 */
public class CCLog {
    private static int logLevel = MicrReader.LEVEL_NONE;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void d(String tag, String message) {
        if (logLevel >= MicrReader.LEVEL_DEBUG) Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (logLevel >= MicrReader.LEVEL_INFO) Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
