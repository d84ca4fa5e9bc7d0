/*
 * Routes the package's log text to one replaceable static Logger, which prints with Log.d by
 * default; setting it to null silences all logging.
 */
package com.tencent.abcmouse.lipsanimation;

import android.util.Log;

/**
 * 默认日志输出
 */
class DefaultLogger implements Logger {
    private static Logger logger = new DefaultLogger();
    public static void setLogger(Logger value) {
        logger = value;
    }

    @Override
    public void print(String tag, String text) {
        Log.d(tag, text);
    }

    static void log(String tag, String text) {
        if (logger != null) {
            logger.print(tag, text);
        }
    }
}
