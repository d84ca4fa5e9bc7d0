/*
 * Stand-in for DefaultPluginRuntime of the WebView plug-in engine (not served by any registry):
 * the WebView and the activity the plug-ins of one page work in.
 */
package com.tencent.mobileqq.webviewplugin;

import android.app.Activity;
import android.content.Context;

import com.tencent.smtt.sdk.WebView;

public class DefaultPluginRuntime {
    public final Context context;
    private final WebView webView;
    private final Activity activity;

    public DefaultPluginRuntime(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
        this.context = activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public Activity getActivity() {
        return activity;
    }
}
