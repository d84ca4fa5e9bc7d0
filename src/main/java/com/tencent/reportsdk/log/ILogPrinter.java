package com.tencent.reportsdk.log;

/**
 * Receives the SDK's log output once installed through OEDReport.setLogPrinter; the tag already
 * carries the "OEDReport-" prefix.
 */
public interface ILogPrinter {

    int d(String tag, String msg);

    int d(String tag, String msg, Throwable tr);

    int i(String tag, String msg);

    int i(String tag, String msg, Throwable tr);

    int w(String tag, String msg);

    int w(String tag, String msg, Throwable tr);

    int e(String tag, String msg);

    int e(String tag, String msg, Throwable tr);
}
