/*
 * Sends info and error logs to a process-wide callback when one is set, and otherwise to Android's
 * Log. The callback is one static field, so the last setListener call wins, and null restores Log.
 */
package com.tencent.ABCBundle.util;

import android.util.Log;

public class Logger {

    private static LogCallback listener = null;

    public static void setListener(LogCallback listener) {
        Logger.listener = listener;
    }

    public static void info(String tag, String msg) {
        if (listener != null) {
            listener.i(tag, msg);
        } else {
            Log.i(tag, msg);
        }

    }

    public static void error(String tag, String msg) {
        if (listener != null) {
            listener.e(tag, msg);
        } else {
            Log.e(tag, msg);
        }

    }

    public static interface LogCallback {
        void i(String tag, String msg);

        void e(String tag, String msg);
    }
}
