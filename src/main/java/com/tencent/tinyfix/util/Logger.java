/*
 * Sends info and error lines to the printer installed by setPrinter, or to android.util.Log while
 * none is set. The printer is one static field shared by all callers, and passing null switches
 * output back to Log.
 */
package com.tencent.tinyfix.util;

import android.util.Log;

public class Logger {

    private static LogPrinter printer = null;

    public static void setPrinter(LogPrinter printer) {
        Logger.printer = printer;
    }

    public static void info(String tag, String msg) {

        if (printer != null) {
            printer.i(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public static void error(String tag, String msg) {

        if (printer != null) {
            printer.e(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }

    public interface LogPrinter {

        void i(String tag, String msg);

        void e(String tag, String msg);
    }
}
