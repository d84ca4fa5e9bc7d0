/*
 * Holds the process-wide registry of loggers keyed by tag and performs one-time setup. init must
 * run first: it stores the application context, sets up preferences and applies any saved JSON
 * configuration, and addLoggers is ignored until then. Each added logger is configured from the
 * saved JSON as it is registered, and updateConfig stores new JSON and reapplies it to all
 * registered loggers. Throwables go to an exception reporter whose listener can be set separately.
 */
package com.tencent.tinylogsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.tinylogsdk.config.SdkState;
import com.tencent.tinylogsdk.config.TinylogConfig;
import com.tencent.tinylogsdk.upload.ErrorListener;
import com.tencent.tinylogsdk.upload.ExceptionReporter;
import com.tencent.tinylogsdk.file.FileLogConfig;
import com.tencent.tinylogsdk.file.FileLogger;
import com.tencent.tinylogsdk.log.Logger;
import com.tencent.tinylogsdk.util.CommonUtil;
import com.tencent.tinylogsdk.util.CrashHandler;
import com.tencent.tinylogsdk.util.PreferenceUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TinylogSdk {

    /**
     * Keyed by logger tag, so adding a logger whose tag is already present replaces the old one;
     * CompositeLogger iterates this map on every log call.
     */
    private static Map<String, Logger> loggers = new ConcurrentHashMap<>();

    public static Context appContext;
    private static boolean initialized = false;

    private static ExceptionReporter logDispatcher;

    public static Map<String, Logger> getLoggers() {
        return loggers;
    }

    public static Iterator<Map.Entry<String, Logger>> getLoggerIterator() {
        return loggers.entrySet().iterator();
    }

    public static void init(Context context) {
        if (!initialized) {
            synchronized (TinylogSdk.class) {
                if (!initialized) {
                    // Set before the rest of setup, so if a later step throws, init is not
                    // retried.
                    initialized = true;
                    appContext = context.getApplicationContext();
                    SdkState.processName = CommonUtil.getProcessName(context);
                    logDispatcher = new ExceptionReporter();
                    CrashHandler.install();
                    CommonUtil.recordBuglyVersion(appContext);
                    // Preferences are initialised before applyConfig because the saved JSON config
                    // is read from them.
                    PreferenceUtil.init(appContext);
                    // 使用本地json config缓存配置日志库
                    TinylogConfig.applyConfig();
                }
            }
        }
    }

    /**
     * init之前不符合调用
     */
    public static void addLoggers(Logger... newLoggers) {
        if (!initialized)
            return;
        for (Logger logger : newLoggers) {
            // A FileLogger whose logDir matches an already registered FileLogger is rejected and
            // logged; other loggers always pass this check.
            if (isUniqueLogger(logger)) {
                loggers.put(logger.getTag(), logger);
                TinylogConfig.applyLoggerConfig(logger);
            } else {
                Log.e("TinyLog", "添加logger失败！已经有相同path的logger");
            }
        }
    }

    /**
     * 相同path的文件logger只添加一份
     */
    private static boolean isUniqueLogger(Logger logger) {
        // For example, with two FileLoggers writing to the same logDir, the second returns false
        // even if their tags differ.
        if (logger instanceof FileLogger) {
            Iterator<Map.Entry<String, Logger>> iterator = TinylogSdk.getLoggerIterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Logger> entry = iterator.next();
                if (entry.getValue() instanceof FileLogger) {
                    FileLogConfig entryConfig = ((FileLogger) entry.getValue()).getFileConfig();
                    FileLogConfig loggerConfig = ((FileLogger) logger).getFileConfig();
                    if (TextUtils.equals(entryConfig.logDir, loggerConfig.logDir)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static FileLogger getFileLogger(String tag){
        if(loggers.containsKey(tag) && loggers.get(tag) instanceof FileLogger)
            return (FileLogger) loggers.get(tag);
        return null;
    }

    public static Logger getLogger(String tag){
        return loggers.get(tag);
    }

    public static void setErrorListener(ErrorListener listener) {
        // Creates the reporter if init has not done so yet.
        if (logDispatcher == null)
            logDispatcher = new ExceptionReporter();
        logDispatcher.setListener(listener);
    }

    public static void logThrowable(int level, Throwable t) {
        // Before init or setErrorListener there is no reporter, and the throwable is dropped.
        if (logDispatcher != null)
            logDispatcher.report(level, t);
    }

    public static void updateConfig(String json) {
        // Saving first lets applyConfig read the new JSON through the refreshed cache.
        TinylogConfig.saveConfig(json);
        TinylogConfig.applyConfig();
    }

}
