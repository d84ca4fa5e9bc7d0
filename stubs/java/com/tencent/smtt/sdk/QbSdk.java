/*
 * Stand-in for the X5 QbSdk (an SDK no registry serves): clears the cache of the system WebView
 * that the X5 stand-in runs on. Call it on the UI thread, as for any WebView.
 */
package com.tencent.smtt.sdk;

import android.content.Context;

public final class QbSdk {
    private QbSdk() {
    }

    public static void clearAllWebViewCache(Context context, boolean clearCookies) {
        android.webkit.WebView webView = new android.webkit.WebView(context);
        webView.clearCache(true);
        webView.destroy();
        if (clearCookies) {
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
        }
    }
}
