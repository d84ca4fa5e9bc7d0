/*
 * Sends every JS bridge request to Cocos2dxWebViewHelper's static handler together with the
 * current WebView.
 */
package org.cocos2dx.lib.jsbridge;

import com.tencent.mobileqq.webviewplugin.WebViewPlugin;

import org.cocos2dx.lib.Cocos2dxWebViewHelper;

public class UniWebviewPlugin extends WebViewPlugin {
    public static final String TAG = "UniWebviewPlugin";

    @Override
    protected boolean handleJsRequest(String url, String pkgName, String method, String... args) {
        // The handler is read at each request, so installing or clearing it takes effect
        // immediately. While it is null, WebViewPlugin's own handling applies.
        if (Cocos2dxWebViewHelper.webViewJsBridgeHandle != null) {
            return Cocos2dxWebViewHelper.webViewJsBridgeHandle.handleJsbridge(url, pkgName, method, args, mRuntime.getWebView());
        }
        return super.handleJsRequest(url, pkgName, method, args);
    }
}
