/*
 * Static logging facade for the SDK: every call prefixes the caller's tag with "OEDReport-" and
 * sends the message to an installed ILogPrinter, or to android.util.Log at the matching level
 * while none is set. The varargs overloads build the message with String.format first. The detail
 * methods log only while the public mIsNeedDetailLog flag is on. Each method returns whatever int
 * the chosen sink returns.
 */
package com.tencent.reportsdk.log;

import android.util.Log;

public class OEDReportLog {

    private static final String TAG = "OEDReport-";
    /**
     * Null until setLogPrinter is called; every method checks it on each call, so installing a
     * printer, or clearing it with null, switches the sink for all later calls.
     */
    private static ILogPrinter sLogPrinter;
    public static boolean mIsNeedDetailLog = false;

    public static void setLogPrinter(ILogPrinter printer) {
        sLogPrinter = printer;
    }

    public static int d(String tag, String msg){
        return sLogPrinter == null ? Log.d(appendTAG(tag), msg): sLogPrinter.d(appendTAG(tag), msg);
    }

    /**
     * When the third argument is a Throwable, Java overload resolution prefers this method over
     * the varargs format overload because non-varargs candidates are tried first, so the throwable
     * is passed on rather than used as a format argument.
     */
    public static int d(String tag, String msg, Throwable tr) {
        return sLogPrinter == null ?
                Log.d(appendTAG(tag), msg, tr) : sLogPrinter.d(appendTAG(tag), msg, tr);
    }

    public static int i(String tag, String msg){
        return sLogPrinter == null ? Log.i(appendTAG(tag), msg) : sLogPrinter.i(appendTAG(tag), msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return sLogPrinter == null ?
                Log.i(appendTAG(tag), msg, tr) : sLogPrinter.i(appendTAG(tag), msg, tr);
    }

    public static int w(String tag, String msg){
        return sLogPrinter == null ? Log.w(appendTAG(tag), msg) : sLogPrinter.w(appendTAG(tag), msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return sLogPrinter == null ?
                Log.w(appendTAG(tag), msg, tr) : sLogPrinter.w(appendTAG(tag), msg, tr);
    }

    public static int e(String tag, String msg){
        return sLogPrinter == null ? Log.e(appendTAG(tag), msg) : sLogPrinter.e(appendTAG(tag), msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return sLogPrinter == null ?
                Log.e(appendTAG(tag), msg, tr) : sLogPrinter.e(appendTAG(tag), msg, tr);
    }

    public static int d(String tag, String format, Object...args){
        return sLogPrinter == null ?
                Log.d(appendTAG(tag), format(format, args)) : sLogPrinter.d(appendTAG(tag), format(format, args));
    }

    public static int i(String tag, String format, Object...args){
        return sLogPrinter == null ? Log.i(appendTAG(tag), format(format, args)) : sLogPrinter.i(appendTAG(tag), format(format, args));
    }

    public static int w(String tag, String format, Object...args){
        return sLogPrinter == null ? Log.w(appendTAG(tag), format(format, args)) : sLogPrinter.w(appendTAG(tag), format(format, args));
    }
    public static int e(String tag, String format, Object...args){
        return sLogPrinter == null ? Log.e(appendTAG(tag), format(format, args)) : sLogPrinter.e(appendTAG(tag), format(format, args));
    }

    public static int detail(String tag, String msg) {
        // Returns 0 while mIsNeedDetailLog is false, without calling either sink.
        return !mIsNeedDetailLog ? 0 : sLogPrinter == null ?
                Log.e(appendTAG(tag), msg) : sLogPrinter.i(appendTAG(tag), msg);
    }

    public static int detail(String tag, String format, Object...args) {
        // The flag is tested first, so a disabled detail log never runs String.format.
        return !mIsNeedDetailLog ? 0 : sLogPrinter == null ?
                Log.e(appendTAG(tag), format(format, args)) : sLogPrinter.i(appendTAG(tag), format(format, args));
    }

    private static String format(String format, Object[] args) {
        String msg;

        try {
            // A bad pattern or mismatched arguments (an IllegalFormatException, for example) is
            // caught so that logging never throws; the exception's message, or "null" through
            // String.valueOf, is logged in place of the intended text.
            msg = String.format(format, args);
        } catch (Exception e) {
            msg = String.valueOf(e.getMessage());
        }

        return msg;
    }

    private static String appendTAG(String tag) {
        return TAG + tag;
    }

}
