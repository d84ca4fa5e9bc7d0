package com.tencent.abcmouse.jsbridge;

import com.tencent.mobileqq.webviewplugin.WebViewPlugin;

/**
 * The page's payment namespace "midas". No page call of it is known (the pages pay through
 * the pay namespace, PayPlugin), so every method is the bridge's "no such method"
 * (WebViewPlugin.handleJsRequest: false).
 */
public class MidasPlugin extends WebViewPlugin {
}
