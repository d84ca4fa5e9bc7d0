package com.tencent.abcmouse.jsbridge;

import com.tencent.mobileqq.webviewplugin.WebViewPlugin;

/**
 * The page's namespace "login". No page call of it is known (the pages bind accounts through
 * the account namespace, AccountPlugin, and ask for a login through pay.needLogin), so every
 * method is the bridge's "no such method" (WebViewPlugin.handleJsRequest: false).
 */
public class LoginPlugin extends WebViewPlugin {
}
