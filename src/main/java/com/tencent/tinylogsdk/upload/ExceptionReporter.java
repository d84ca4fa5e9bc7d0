/*
 * Forwards errors to a listener at most once per code and message within ten minutes. Each report
 * stores a key, calls the listener on the caller's thread, and schedules removal of the key on its
 * own HandlerThread after that interval.
 */
package com.tencent.tinylogsdk.upload;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * 异常上报
 *
 */
public class ExceptionReporter {

    // 重复错误最短上报时间间隔
    private static final long ERROR_REPORT_INTERVAL = 10 * 60 * 1000;

    // 用来存放上次上报的错误
    private Map<String, Throwable> reportedErrors;

    // 对错误上报的监听
    private ErrorListener listener;

    private HandlerThread reporterThread;
    private Handler handler;

    public ExceptionReporter() {
        reportedErrors = new ConcurrentHashMap<>();

        reporterThread = new HandlerThread("ExceptionReporter");
        reporterThread.start();

        handler = new Handler(reporterThread.getLooper());
    }

    public void setListener(ErrorListener listener) {
        this.listener = listener;
    }

    public void report(int code, final Throwable throwable) {
        // The key joins code and message, e.g. code 3 with message "timeout" gives "3timeout", and
        // a null message gives "3null".
        final String key = code + throwable.getMessage();

        // With no listener set, nothing is recorded, so the same error still gets through once
        // setListener has been called.
        if (reportedErrors.containsKey(key) || listener == null) {
            return;
        }

        reportedErrors.put(key, throwable);

        listener.onError(code, throwable);

        // After 600000 ms the key is removed, and the same error can be reported again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reportedErrors.remove(key);
            }
        }, ERROR_REPORT_INTERVAL);
    }
}
