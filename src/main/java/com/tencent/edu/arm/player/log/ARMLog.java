package com.tencent.edu.arm.player.log;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The player library's log. Messages are String.format patterns with their arguments; a Throwable
 * as the last argument is logged with its stack trace. They go to the printer set by
 * setLogPrinter, else to android.util.Log.
 */
public class ARMLog {

    /** Takes the library's log lines; priority is one of android.util.Log's, tr may be null. */
    public interface ILogPrinter {
        void print(int priority, String tag, String msg, Throwable tr);
    }

    private static volatile ILogPrinter sLogPrinter;

    public static void setLogPrinter(ILogPrinter printer) {
        sLogPrinter = printer;
    }

    public static void d(String tag, String format, Object... args) {
        log(Log.DEBUG, tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        log(Log.INFO, tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        log(Log.WARN, tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        log(Log.ERROR, tag, format, args);
    }

    private static void log(int priority, String tag, String format, Object... args) {
        Throwable tr = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        String msg = format;
        if (args.length > (tr != null ? 1 : 0)) {
            try {
                msg = String.format(format, args);
            } catch (IllegalFormatException e) {
                // a message that is no pattern is logged as it is
            }
        }
        ILogPrinter printer = sLogPrinter;
        if (printer != null) {
            printer.print(priority, tag, msg, tr);
        } else {
            Log.println(priority, tag, tr != null ? msg + '\n' + Log.getStackTraceString(tr) : msg);
        }
    }
}
