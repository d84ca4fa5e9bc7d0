/*
 * Stand-in for WebViewPluginConfig of the WebView plug-in engine (not served by any registry):
 * the plug-ins every engine starts with. The app inserts all of its own, so the list is empty.
 */
package com.tencent.mobileqq.webviewplugin;

public final class WebViewPluginConfig {
    public static PluginInfo[] list = {};

    private WebViewPluginConfig() {
    }
}
