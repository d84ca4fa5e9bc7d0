package com.tencent.abcmouse.jsbridge;

import com.tencent.mobileqq.webviewplugin.WebViewPlugin;

/**
 * The page's namespace "common". No page call of it is known, so every method is the bridge's
 * "no such method" (WebViewPlugin.handleJsRequest: false).
 */
public class CommonPlugin extends WebViewPlugin {
}
