package com.tencent.abcmouse.jsbridge;

import com.tencent.abcmouse.log.Logger;
import com.tencent.mobileqq.webviewplugin.WebViewPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's log (namespace "log"): log {"msg"} writes msg to the app's log, as pay.log does. The
 * page API knows no other log call: every other method is the bridge's "no such method".
 */
public class LogutilPlugin extends WebViewPlugin {
    public static final String TAG = "LogutilPlugin";

    @Override
    protected boolean handleJsRequest(String url, String pkgName, String method, String... args) {
        if ("log".equals(method) && args.length == 1) {
            try {
                Logger.info(TAG, new JSONObject(args[0]).optString("msg"));
                return true;
            } catch (JSONException e) {
                Logger.warn(TAG, "log: " + e.getMessage());
            }
        }
        return super.handleJsRequest(url, pkgName, method, args);
    }
}
