/*
 * Static wrappers that send messages to android.util.Log at info, debug, warning and error levels,
 * all under one tag.
 */
package ru.zenrenix.www.utils;

import android.util.Log;

/**
 * Application log (logcat, tag TMDriver)
 */
public class Logger {
    private static final String TAG = "TMDriver";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void warning(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(Throwable e) {
        // String.valueOf turns a null message into "null"; the throwable is passed along so its
        // stack trace is logged.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
