/*
 * Handles both uncaught Java exceptions and crash acknowledgements from JniInterface. An exception
 * raised by the SDK itself is logged and swallowed. Any other crash is written as a stack trace to
 * every file logger's directory through JniInterface, and the thread waits for onCrash callbacks
 * before passing the crash to the handler that was installed before. install must run first, since
 * it sets the saved handler and exceptionCount.
 */
package com.tencent.tinylogsdk.util;

import android.text.TextUtils;

import com.tencent.tinylogsdk.TinylogSdk;
import com.tencent.tinylogsdk.converter.StackTraceConverter;
import com.tencent.tinylogsdk.log.Logger;
import com.tencent.tinylogsdk.file.FileLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CrashHandler implements JniInterface.CrashCallBack, Thread.UncaughtExceptionHandler {

    /**
     * Incremented for each non-SDK crash and passed with its log, so all chunks of one crash share
     * an id.
     */
    private int crashId = 0;

    private Thread.UncaughtExceptionHandler defaultHandler;

    private static final CrashHandler instance = new CrashHandler();
    //计数器，等待打印完成java层的crash日志后再继续
    private static AtomicInteger pendingCrashes = new AtomicInteger(0);

    /**
     * Count of SDK-internal exceptions; only the first 100 (counts 0 to 99) are logged.
     */
    private static AtomicInteger exceptionCount;

    public static void install() {
        instance.register();
    }

    /**
     * Keeps the previous default handler so that non-SDK crashes can be passed on to it.
     */
    private void register() {
        // 获取当前默认的异常处理器并保存到defaultHandler
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置当前的异常处理器
        Thread.setDefaultUncaughtExceptionHandler(this);

        exceptionCount = new AtomicInteger();

        JniInterface.bindCrashCallBack(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (!handleException(ex)) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * SDK自身的异常返回true，其他崩溃写入日志后返回false，交由默认处理器处理
     */
    private boolean handleException(Throwable ex) {
        boolean hasCrash = true;
        // An exception counts as the SDK's own when its message contains the marker text or it is
        // a TinyLogException; these return true and never reach the previous handler.
        if((!TextUtils.isEmpty(ex.getMessage()) && ex.getMessage().contains("##TINYEXCEPTION##")) || ex instanceof TinyLogException) {
            if(exceptionCount.getAndIncrement() < 100) {
                TinylogSdk.logThrowable(-1, ex);
            }
        } else {
            try {
                crashId++;
                StackTraceConverter converter = new StackTraceConverter();
                Iterator<Map.Entry<String, Logger>> entries = TinylogSdk.getLoggerIterator();
                while (entries.hasNext()) {
                    Logger logger = entries.next().getValue();
                    if (logger instanceof FileLogger) {
                        JniInterface.crashLog(((FileLogger) logger).getConfig().logDir, crashId, converter.convert(ex.getStackTrace()));
                        pendingCrashes.incrementAndGet();
                    }
                }

                //继续睡眠
                int tried = 0;
                // Waits at most 10 one-second sleeps for every pending crash log to be
                // acknowledged, then continues anyway.
                while (tried < 10 && pendingCrashes.get() != 0) {
                    tried++;
                    //睡眠一秒
                    Thread.sleep(1000);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            hasCrash = false;
        }
        return hasCrash;
    }

    @Override
    public void onCrash(int crashID) {
        // Each acknowledgement removes one pending log; at zero or below, the handler unbinds
        // itself from further notifications.
        if (pendingCrashes.decrementAndGet() <= 0) {
            JniInterface.unBindCrashCallBack(this);
        }
    }
}
