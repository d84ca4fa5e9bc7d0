/*
 * Thin package-private wrapper over android.util.Log for debug and error messages.
 */
package com.tencent.abckit.binding;

import android.util.Log;

class Logger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
