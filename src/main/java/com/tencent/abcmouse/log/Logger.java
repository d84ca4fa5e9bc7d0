/*
 * A static front that checks each call's level against logType and passes lines that clear it to
 * CompositeLogger. When a Throwable is given, it uses the matching WithThrowable call. The short
 * and long names are aliases: trace and v go to verbose, log and i to info, w to warn, and fatal,
 * logThrowable, logException and e to error. Each level's filter is therefore decided in one
 * method.
 */
package com.tencent.abcmouse.log;

import android.util.Log;

import com.tencent.tinylogsdk.CompositeLogger;

/**
 * The app's log front. Every line goes to the tinylog loggers that ABCApplicationLike registers
 * (the "TinyFileLogger" file and the console logger in the main process, the RemoteLogger in the
 * others). Before TinylogSdk.init no logger is registered, so a line is dropped and nothing
 * throws.
 */
public class Logger {

    /**
     * The lowest level written, an android.util.Log level; GlobalComm/logType of the WNS config
     * sets it, 2 (VERBOSE) by default, so every line is written.
     */
    private static volatile int logType = Log.VERBOSE;

    /**
     * type is an android.util.Log level. For example, setLogType(Log.WARN) drops verbose, debug
     * and info lines and keeps warn and error.
     */
    public static void setLogType(int type) {
        logType = type;
    }

    /**
     * A level passes when it is at or above logType. With logType 4 (INFO), debug (3) is dropped
     * and info (4) is kept; any value above 6 (ERROR) silences every method here.
     */
    private static boolean loggable(int level) {
        return level >= logType;
    }

    /**
     * Has no level of its own: it is filtered and written as verbose.
     */
    public static void trace(String tag, String msg) {
        verbose(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        if (loggable(Log.VERBOSE)) {
            CompositeLogger.verbose(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (loggable(Log.DEBUG)) {
            CompositeLogger.debug(tag, msg);
        }
    }

    /**
     * The Throwable goes to CompositeLogger beside the message, not folded into it.
     */
    public static void debug(String tag, String msg, Throwable t) {
        if (loggable(Log.DEBUG)) {
            CompositeLogger.debugWithThrowable(tag, msg, t);
        }
    }

    public static void info(String tag, String msg) {
        if (loggable(Log.INFO)) {
            CompositeLogger.info(tag, msg);
        }
    }

    public static void info(String tag, String msg, Throwable t) {
        if (loggable(Log.INFO)) {
            CompositeLogger.infoWithThrowable(tag, msg, t);
        }
    }

    /**
     * Same as info with a Throwable, under the INFO filter.
     */
    public static void infoWithThrowable(String tag, String msg, Throwable t) {
        info(tag, msg, t);
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (loggable(Log.WARN)) {
            CompositeLogger.warn(tag, msg);
        }
    }

    public static void warn(String tag, String msg, Throwable t) {
        if (loggable(Log.WARN)) {
            CompositeLogger.warnWithThrowable(tag, msg, t);
        }
    }

    public static void error(String tag, String msg) {
        if (loggable(Log.ERROR)) {
            CompositeLogger.error(tag, msg);
        }
    }

    public static void error(String tag, String msg, Throwable t) {
        if (loggable(Log.ERROR)) {
            CompositeLogger.errorWithThrowable(tag, msg, t);
        }
    }

    /**
     * There is no fatal level: the line is filtered and written as an error.
     */
    public static void fatal(String tag, String msg) {
        error(tag, msg);
    }

    /**
     * Both this and logException are written at ERROR with the Throwable.
     */
    public static void logThrowable(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void logException(String tag, String msg, Exception e) {
        error(tag, msg, e);
    }

    public static void v(String tag, String msg) {
        verbose(tag, msg);
    }

    /**
     * Calls CompositeLogger directly because verbose has no Throwable overload.
     */
    public static void v(String tag, String msg, Throwable t) {
        if (loggable(Log.VERBOSE)) {
            CompositeLogger.verboseWithThrowable(tag, msg, t);
        }
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        debug(tag, msg, t);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void i(String tag, String msg, Throwable t) {
        info(tag, msg, t);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        warn(tag, msg, t);
    }

    /**
     * Has no Throwable overload; use error or logThrowable to attach one.
     */
    public static void e(String tag, String msg) {
        error(tag, msg);
    }
}
