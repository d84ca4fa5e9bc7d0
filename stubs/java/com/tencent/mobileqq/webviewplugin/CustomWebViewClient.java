/*
 * Stand-in for CustomWebViewClient of the WebView plug-in engine (not served by any registry):
 * the X5 client of a page with a bridge; a navigation that is a bridge call goes to the engine.
 */
package com.tencent.mobileqq.webviewplugin;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class CustomWebViewClient extends WebViewClient {
    protected final WebViewPluginEngine mPluginEngine;

    public CustomWebViewClient(WebViewPluginEngine pluginEngine) {
        mPluginEngine = pluginEngine;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return mPluginEngine != null && (mPluginEngine.canHandleJsRequest(url) || mPluginEngine.handleRequest(url));
    }
}
