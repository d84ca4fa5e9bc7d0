/*
 * Forwards Sonic session load requests to the web view set by bindWebView; getWebView returns that
 * same view.
 */
package com.tencent.abcmouse.web;

import android.os.Bundle;

import com.tencent.smtt.sdk.WebView;
import com.tencent.sonic.sdk.SonicSessionClient;

import java.util.HashMap;

public class SonicSessionClientImpl extends SonicSessionClient {
    private WebView webView;

    /**
     * Must be called before any load method, since they all use webView directly.
     */
    public void bindWebView(WebView webView){
        this.webView  = webView;
    }

    /**
     * 为当前请求加载一个新的URl
     */
    @Override
    public void loadUrl(String url, Bundle extraData) {
        this.webView.loadUrl(url);
    }

    @Override
    public void loadDataWithBaseUrl(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        this.webView.loadDataWithBaseURL(baseUrl,data,mimeType,encoding,historyUrl);
    }

    @Override
    public void loadDataWithBaseUrlAndHeader(String baseUrl, String data, String mimeType, String encoding, String historyUrl, HashMap<String, String> headers) {
        // The headers argument is ignored, so this loads exactly as loadDataWithBaseUrl does.
        this.webView.loadDataWithBaseURL(baseUrl,data,mimeType,encoding,historyUrl);

    }

    //SDK提供内核接口，获取内核对象
    public WebView getWebView() {
        return this.webView;
    }
}
