/*
 * Stand-in for CustomWebChromeClient of the WebView plug-in engine (not served by any registry):
 * the X5 chrome client of a page with a bridge. Bridge calls come as navigations, so it adds
 * nothing to the X5 client but the engine it belongs to.
 */
package com.tencent.mobileqq.webviewplugin;

import com.tencent.smtt.sdk.WebChromeClient;

public class CustomWebChromeClient extends WebChromeClient {
    protected final WebViewPluginEngine mPluginEngine;

    public CustomWebChromeClient(WebViewPluginEngine pluginEngine) {
        mPluginEngine = pluginEngine;
    }
}
