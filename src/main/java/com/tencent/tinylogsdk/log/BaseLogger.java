/*
 * Turns log calls into LogItem records for the configured sink. logThrowable and logObject drop
 * calls that are below config.level, muted or disabled. They convert their input to a message with
 * the config's formatters and pass it to logInternal, which adds optional thread and stack text
 * and the SdkState.logTag prefix. Every item leaves through write, which subclasses can override.
 */
package com.tencent.tinylogsdk.log;

import android.text.TextUtils;

import com.tencent.tinylogsdk.config.SdkState;
import com.tencent.tinylogsdk.util.CommonUtil;
import com.tencent.tinylogsdk.util.StackTraceUtil;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 基础Logger，负责对日志输入进行处理并调用 sink 写入目的地
 */
public class BaseLogger implements Logger {

    /**
     * Generated once by getTag when null or empty, then kept for later calls.
     */
    protected String tag;
    protected LogConfig config;
    protected boolean muted = false;

    public BaseLogger() {
        config = new LogConfig.Builder().build();
    }

    public BaseLogger(LogConfig config) {
        this.config = config;
    }

    public BaseLogger(String tag) {
        this();
        this.tag = tag;
    }

    @Override
    public String getTag() {
        if (TextUtils.isEmpty(tag)) {
            tag = CommonUtil.generateUuid();
        }
        return tag;
    }

    public LogConfig getConfig() {
        return config;
    }

    private void logInternal(int level, String tag, String msg) {
        // Level and enabled checks are left to the callers; a null tag or message becomes empty
        // here.
        if (tag == null) {
            tag = "";
        }
        if (msg == null) {
            msg = "";
        }
        // 处理 msg 最大长度
        if (config.maxLength > 0 && msg.length() > config.maxLength) {
            // Only the message body is limited, before thread and stack text are added: maxLength
            // 5 turns "abcdefgh" into "abcde".
            msg = msg.substring(0, config.maxLength);
        }
        String threadInfo = null;
        if (config.printThread) {
            Thread thread = Thread.currentThread();
            threadInfo = config.threadFormatter.convert(thread);
        }
        String traceInfo = null;
        if (config.printStackTrace) {
            // The stack of this fresh Throwable is cut by StackTraceUtil using
            // config.stackTraceDepth, then formatted.
            Throwable throwable = new Throwable();
            StackTraceElement[] stackTraceElements =
                    StackTraceUtil.trimStackTrace(throwable.getStackTrace(), config.stackTraceDepth);
            traceInfo = config.stackTraceFormatter.convert(stackTraceElements);
        }
        tag = SdkState.logTag + tag;
        if (config.useArrayFormat) {
            // Disabled parts stay null; the array formatter always receives thread, trace and
            // message in that order.
            String[] resultArr = new String[3];
            resultArr[0] = threadInfo;
            resultArr[1] = traceInfo;
            resultArr[2] = msg;
            String logItem = config.arrayFormatter.convert(resultArr);
            write(new LogItem(level, tag, logItem));
        }
        else {
            String resultStr = "";
            // Enabled parts each end with a line separator, so the message always comes last.
            if (threadInfo != null) {
                resultStr = threadInfo + System.lineSeparator();
            }
            if (traceInfo != null) {
                resultStr += traceInfo + System.lineSeparator();
            }
            resultStr += msg;
            write(new LogItem(level, tag, resultStr));
        }
    }

    @Override
    public void write(LogItem logItem) {
        // Without a sink the item is dropped; a config from LogConfig.Builder.build always has
        // one.
        if (config.sink != null) {
            config.sink.print(logItem);
        }
    }

    @Override
    public void logThrowable(int level, String tag, String msg, Throwable e) {
        if (level < config.level || muted || !config.enabled) {
            // 日志级别过低或暂停的情况下不再输出内容
            return;
        }
        String logItem = "";
        // A msg of "failed" gives "failed", a line separator, then the formatted throwable; a null
        // or empty msg gives the throwable text alone.
        if (msg != null && msg.length() != 0) {
            logItem += msg + System.lineSeparator();
        }
        msg = logItem + config.throwableFormatter.convert(e);
        logInternal(level, tag, msg);
    }

    @Override
    public <T> void logObject(int level, String tag, T object) {
        if (level < config.level || muted || !config.enabled) {
            return;
        }
        if (object == null) {
            logInternal(level, tag, "");
        }
        else if (object instanceof JSONObject) {
            logInternal(level, tag, config.jsonObjectFormatter.convert(object));
        }
        else if (object instanceof JSONArray) {
            logInternal(level, tag, config.jsonArrayFormatter.convert(object));
        }
        else if (object instanceof Throwable) {
            logInternal(level, tag, config.throwableFormatter.convert(object));
        }
        else if (object.getClass().isArray()) {
            // Wrapping in Object[] lets deepToString handle primitive arrays too; the outer
            // brackets are then cut, so int[]{1, 2} gives "[[1, 2]]" and then "[1, 2]".
            String arrayStr = Arrays.deepToString(new Object[]{object});
            logInternal(level, tag, arrayStr.substring(1, arrayStr.length() - 1));
        }
        else {
            logInternal(level, tag, object.toString());
        }
    }

}
