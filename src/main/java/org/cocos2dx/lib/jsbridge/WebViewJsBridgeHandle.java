package org.cocos2dx.lib.jsbridge;

import com.tencent.smtt.sdk.WebView;

/**
 * Read by UniWebviewPlugin; each call also receives the WebView that made it.
 */
public interface WebViewJsBridgeHandle {
    /**
     * 处理游戏 Webview Js bridge call
     */
    boolean handleJsbridge(String url, String pkgName, String method, String[] args, WebView webView);

}
