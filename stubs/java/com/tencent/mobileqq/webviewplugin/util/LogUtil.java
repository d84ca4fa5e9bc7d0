/*
 * Stand-in for util.LogUtil of the WebView plug-in engine (not served by any registry).
 */
package com.tencent.mobileqq.webviewplugin.util;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
