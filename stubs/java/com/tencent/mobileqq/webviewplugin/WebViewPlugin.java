/*
 * Stand-in for WebViewPlugin of the WebView plug-in engine (not served by any registry): the base
 * of the plug-ins that answer the page's bridge calls. The engine makes one per namespace, sets
 * mRuntime and hands it each call; callJs answers the page by running "callback(result)" in its
 * WebView, on the main thread.
 */
package com.tencent.mobileqq.webviewplugin;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewPlugin {
    protected DefaultPluginRuntime mRuntime;

    /** A call this plug-in does not take; the base takes none. */
    protected boolean handleJsRequest(String url, String pkgName, String method, String... args) {
        return false;
    }

    /** result is a script value, such as JSON text; nothing is sent without a callback name. */
    public void callJs(String callback, String result) {
        if (TextUtils.isEmpty(callback) || mRuntime == null) {
            return;
        }
        final String script = callback + "(" + result + ");";
        final WebView webView = mRuntime.getWebView();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(script, null);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(script, null));
        }
    }

    public void callJs(String callback, JSONObject result) {
        callJs(callback, String.valueOf(result));
    }

    /** A success: {"code":0,"msg":"","data":data}. */
    public JSONObject getResult(JSONObject data) {
        return getResult(0, "", data);
    }

    /** {"code":code,"msg":msg,"data":data}; a null data is left out. */
    public JSONObject getResult(int code, String msg, JSONObject data) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("msg", msg);
            result.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
