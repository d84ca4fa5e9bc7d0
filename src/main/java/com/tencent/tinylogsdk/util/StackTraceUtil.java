/*
 * Renders a throwable's trace as text and trims stack frames so that only the callers of the SDK
 * remain, optionally capped to a number of frames.
 */
package com.tencent.tinylogsdk.util;

import com.tencent.tinylogsdk.TinylogSdk;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public class StackTraceUtil {
    private static final String packagePrefix;

    static {
        // The prefix is the SDK main class's package plus its trailing dot, so classes in
        // subpackages match as well.
        String cname = TinylogSdk.class.getName();
        int index = cname.lastIndexOf('.');
        packagePrefix = cname.substring(0, index + 1);
    }

    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        Throwable throwable = tr;

        // no trace when an UnknownHostException is in the cause chain
        while (throwable != null) {
            if (throwable instanceof UnknownHostException) {
                return "";
            }
            throwable = throwable.getCause();
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Prints the full trace, including its cause chain, into an in-memory string.
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static StackTraceElement[] trimStackTrace(StackTraceElement[] trace, int maxElements) {
        // A null package name means only the SDK prefix is matched.
        StackTraceElement[] newTrace = dropInternalFrames(trace, null);

        newTrace = limitFrames(newTrace, maxElements);

        return newTrace;
    }

    private static StackTraceElement[] dropInternalFrames(StackTraceElement[] trace, String packageName) {
        int newStart = trace.length;
        // Scans from the outermost frame inward and stops at the SDK frame nearest the caller;
        // with 5 frames and SDK classes at 0 and 1, it stops at 1 and keeps frames 2 to 4, and
        // with no SDK frame the whole trace is kept.
        for (newStart = newStart - 1; newStart >= 0; newStart--) {
            String frameClassName = trace[newStart].getClassName();

            if (frameClassName.startsWith(packagePrefix) || (packageName != null && frameClassName.startsWith(packageName))) {
                break;
            }
        }
        newStart++;

        int newSize = trace.length - newStart;
        StackTraceElement[] newTrace = new StackTraceElement[newSize];
        System.arraycopy(trace, newStart, newTrace, 0, newSize);
        return newTrace;
    }

    private static StackTraceElement[] limitFrames(StackTraceElement[] trace, int maxFrames) {
        int newSize = trace.length;
        // Zero or a negative maxFrames means no limit; otherwise the innermost frames are kept.
        if (maxFrames > 0) {
            newSize = Math.min(maxFrames, newSize);
        }

        StackTraceElement[] newTrace = new StackTraceElement[newSize];
        System.arraycopy(trace, 0, newTrace, 0, newSize);
        return newTrace;
    }
}
