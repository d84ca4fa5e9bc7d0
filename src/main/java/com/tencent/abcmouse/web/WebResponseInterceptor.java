/*
 * Given a WebView and a URL, an implementation returns the response to serve for that URL.
 */
package com.tencent.abcmouse.web;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

public interface WebResponseInterceptor {
    //拦截器，按url返回要使用的响应
    WebResourceResponse intercept(WebView webView, String url);
}
