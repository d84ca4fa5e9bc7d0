/*
 * Acts as a static facade that fans each log call out to every logger registered in TinylogSdk,
 * but only while SdkState.enabled is true. The levels 2 to 6 passed by verbose through error are
 * the values android.util.Log uses for VERBOSE through ERROR. Registered loggers receive the
 * level, tag and message unchanged, so each logger's own configuration decides what is written.
 */
package com.tencent.tinylogsdk;

import com.tencent.tinylogsdk.config.SdkState;
import com.tencent.tinylogsdk.log.LogItem;
import com.tencent.tinylogsdk.log.Logger;

import java.util.Iterator;
import java.util.Map;

public class CompositeLogger implements Logger {

    /**
     * The single instance is created eagerly at class load, and the private constructor keeps it
     * the only one.
     */
    private volatile static CompositeLogger INSTANCE = new CompositeLogger();

    private CompositeLogger() {
    }

    public static <T> void verbose(String tag, T message) {
        INSTANCE.logObject(2, tag, message);
    }

    public static void verboseWithThrowable(String tag, String message, Throwable t) {
        INSTANCE.logThrowable(2, tag, message, t);
    }

    public static void debugWithThrowable(String tag, String message, Throwable t) {
        INSTANCE.logThrowable(3, tag, message, t);
    }

    public static <T> void debug(String tag, T message) {
        INSTANCE.logObject(3, tag, message);
    }

    public static void infoWithThrowable(String tag, String message, Throwable t) {
        INSTANCE.logThrowable(4, tag, message, t);
    }

    public static <T> void info(String tag, T message) {
        INSTANCE.logObject(4, tag, message);
    }

    public static void warnWithThrowable(String tag, String message, Throwable t) {
        INSTANCE.logThrowable(5, tag, message, t);
    }

    public static <T> void warn(String tag, T message) {
        INSTANCE.logObject(5, tag, message);
    }

    public static void errorWithThrowable(String tag, String message, Throwable t) {
        INSTANCE.logThrowable(6, tag, message, t);
    }

    public static <T> void error(String tag, T message) {
        INSTANCE.logObject(6, tag, message);
    }

    @Override
    public void write(LogItem item) {
    }

    @Override
    public String getTag() {
        return "";
    }

    @Override
    public void logThrowable(int level, String tag, String message, Throwable t) {
        if (SdkState.enabled) {
            // Iterates the live registry map, so loggers added or removed during the loop may or
            // may not be seen; with none registered the call does nothing.
            Iterator<Map.Entry<String, Logger>> iterator = TinylogSdk.getLoggerIterator();
            while (iterator.hasNext()) {
                Logger logger = iterator.next().getValue();
                logger.logThrowable(level, tag, message, t);
            }
        }
    }

    @Override
    public <T> void logObject(int level, String tag, T message) {
        // Checked on every call, so a config update that disables the SDK silences all loggers at
        // once.
        if (SdkState.enabled) {
            Iterator<Map.Entry<String, Logger>> iterator = TinylogSdk.getLoggerIterator();
            while (iterator.hasNext()) {
                Logger logger = iterator.next().getValue();
                logger.logObject(level, tag, message);
            }
        }
    }

}
