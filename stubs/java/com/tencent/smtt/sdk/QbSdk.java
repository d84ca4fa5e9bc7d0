/*
 * Stand-in for the X5 QbSdk (an SDK no registry serves): clears the cache of the system WebView
 * that the X5 stand-in runs on. Call it on the UI thread, as for any WebView. There is no X5 core
 * to load: initX5Environment reports that pages run on the system WebView.
 */
package com.tencent.smtt.sdk;

import android.content.Context;

public final class QbSdk {
    private QbSdk() {
    }

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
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
