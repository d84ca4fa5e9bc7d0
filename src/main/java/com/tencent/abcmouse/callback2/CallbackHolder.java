/*
 * Keeps one static EventCallback, read through getCallback, shared process-wide.
 */
package com.tencent.abcmouse.callback2;

public class CallbackHolder {
    private static EventCallback callback;

    public static EventCallback getCallback() {
        return callback;
    }
}
