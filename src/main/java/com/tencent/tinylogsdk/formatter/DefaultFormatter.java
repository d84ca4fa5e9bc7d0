/*
 * Passes the message through unchanged; level, tag and time are ignored, and the three-argument
 * form only adds the current time before delegating.
 */
package com.tencent.tinylogsdk.formatter;

public class DefaultFormatter implements Formatter2 {
    @Override
    public CharSequence format(int level, String tag, String message) {
        return format(System.currentTimeMillis(), level, tag, message);
    }

    public CharSequence format(long timestamp, int level, String tag, String message) {
        return message;
    }
}
