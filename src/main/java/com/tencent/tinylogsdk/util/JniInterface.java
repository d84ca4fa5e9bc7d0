/*
 * Java side of the native "filelog" library: a single instance exposes the native methods, and
 * static wrappers call them to configure, write, pack, flush and crash-log. Messages of 15000
 * characters or more are cut with CommonUtil.splitIntoChunks before the native call, and each
 * piece carries the same level and timestamp, or the same crash id. Crash callbacks sit in a list
 * that onCrashNotify walks, and onExceptionReport turns a native error report into a logged
 * exception.
 */
package com.tencent.tinylogsdk.util;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.tencent.tinylogsdk.CompositeLogger;
import com.tencent.tinylogsdk.TinylogSdk;
import com.tencent.tinylogsdk.log.LogItem;

import java.util.ArrayList;
import java.util.List;

@Keep
public class JniInterface {
    /**
     * Character limit per native call; a 32000-char message is sent as pieces of 15000, 15000 and
     * 2000.
     */
    private static final int MAX_LOG_LENGTH = 15000;

    public static final String TAG = "JniInterface";

    public interface CrashCallBack {
        void onCrash(int crashID);
    }

    static {
        // Runs before the instance below is created, since static initializers run in source
        // order, so the library is loaded before any native method can be called.
        System.loadLibrary("filelog");
    }

    public static JniInterface instance = new JniInterface();

    /**
     * Plain ArrayList without locking; bind and unbind change it directly.
     */
    public List<CrashCallBack> crashCallBackList;

    private JniInterface() {
        crashCallBackList = new ArrayList<>();
    }

    public native void jexceptionReportInit(String path);

    public native void jlogN(String logName, int type, long timestamp, String msg);

    public native String jpack(String path, long startTime, long endTime, String outLogName);

    public native String jpackA(String path, long startTime, long endTime, String outLogName, String zipName);

    public native String jpackAll(String path, long startTime, long endTime, String outLogName);

    public native String jpackAllA(String path, long startTime, long endTime, String outLogName, String zipName);

    public native void jsetOption(String path, boolean encryption, boolean pack, boolean deleteOrgLog, int storage);

    public native void jsetLogPath(String logName, String path);

    public native void jsetLogOutOfTime(String logName, int time);

    public native void jcrashLog(String logName, int crashID, String msg);

    public native void jflush(String logName);

    /**
     * Sets the path, then starts native exception reporting with the same path.
     */
    public static void setLogPath(String logPath, String logName) {
        JniInterface.instance.jsetLogPath(logPath, logName);
        JniInterface.instance.jexceptionReportInit(logPath);
    }

    /**
     * Applies the storage options first, then the retention time in hours for the named log.
     */
    public static void init(String logName, boolean encrypt, boolean compress, boolean deleteOrgLog, int storageType, int hour) {
        JniInterface.instance.jsetOption(logName, encrypt, compress, deleteOrgLog, storageType);
        JniInterface.instance.jsetLogOutOfTime(logName, hour);
    }

    public static void log(String logName, LogItem logItem) {
        String msg = logItem.toString();
        // A message of exactly 15000 chars takes the split path, which returns it as one chunk, so
        // it still goes out in a single call.
        if(msg.length() < MAX_LOG_LENGTH) {
            instance.jlogN(logName, logItem.getLevel(), logItem.getTimestamp(), msg);
        } else {
            String[] chunks = CommonUtil.splitIntoChunks(msg, MAX_LOG_LENGTH);
            for(String chunk: chunks) {
                instance.jlogN(logName, logItem.getLevel(), logItem.getTimestamp(), chunk);
            }
        }
    }

    /**
     * Returns null without calling native code when outPath is empty; an empty zip selects the
     * native call without an archive name, otherwise the A variant receives it. LogFiles treats
     * the returned string as the packed file's path.
     */
    public static String pack(String logName, long startTime, long endTime, String outPath, String zip) {
        String result = null;
        if(!TextUtils.isEmpty(outPath)) {
            if(TextUtils.isEmpty(zip)) {
                result = instance.jpack(logName, startTime, endTime, outPath);
            } else {
                result = instance.jpackA(logName, startTime, endTime, outPath, zip);
            }
        }

        return result;
    }

    /**
     * Makes the same choices as pack, using the packAll native pair.
     */
    public static String packAll(String logName, long startTime, long endTime, String outPath, String zip) {
        String result = null;
        if(!TextUtils.isEmpty(outPath)) {
            if(TextUtils.isEmpty(zip)) {
                result = instance.jpackAll(logName, startTime, endTime, outPath);
            } else {
                result = instance.jpackAllA(logName, startTime, endTime, outPath, zip);
            }
        }

        return result;
    }

    public static void crashLog(String logName, int crashID, String msg) {
        // Null or empty messages write nothing.
        if(!TextUtils.isEmpty(msg)) {
            if(msg.length() < MAX_LOG_LENGTH) {
                instance.jcrashLog(logName, crashID, msg);
            } else {
                String[] chunks = CommonUtil.splitIntoChunks(msg, MAX_LOG_LENGTH);
                for(String chunk: chunks) {
                    instance.jcrashLog(logName, crashID, chunk);
                }
            }
        }
    }

    public static void flush(String logName) {
        if(!TextUtils.isEmpty(logName)) {
            instance.jflush(logName);
        }
    }

    public static void bindCrashCallBack(CrashCallBack crashCallBack) {
        instance.crashCallBackList.add(crashCallBack);
    }

    public static void unBindCrashCallBack(CrashCallBack crashCallBack) {
        instance.crashCallBackList.remove(crashCallBack);
    }

    public static void onCrashNotify(int crashID) {
        // Logs the received id, then calls onCrash on each callback bound when the call began.
        CompositeLogger.info(TAG,"JniInterface收到了crashID:" + crashID);
        // iterate over a copy, callbacks may unbind themselves
        for(CrashCallBack iter : new ArrayList<>(instance.crashCallBackList)) {
            iter.onCrash(crashID);
        }
    }

    /**
     * Writes the code and message to logcat, then hands a new Exception carrying the message to
     * TinylogSdk.logThrowable under the same code.
     */
    public static void onExceptionReport(int exceptionCode, String msg){
        Log.i(TAG,"code:" + exceptionCode + "c++模块异常" + msg);
        TinylogSdk.logThrowable(exceptionCode,new Exception("c++模块异常" + msg));
    }
}
