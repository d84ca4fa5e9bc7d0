package com.tencent.abcmouse.wnshttp;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.wns.ABCWnsDataTransfer;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;

import org.json.JSONException;
import org.json.JSONObject;

import wns_proxy.EnumHttpMethod;

/**
 * HTTP requests of the native code, proxied by the back end: sent over the channel as the command
 * abcmouse.h5.webso (an HttpReq built by HttpRequestPackage), the HTTP answer's body coming back
 * to the callback.
 */
public class WnsHttp {
    private static final String TAG = "WnsHttp";

    /**
     * @param method the HTTP method as HttpReq numbers it (EnumHttpMethod: 0 GET, 1 POST, …)
     * @param body   the request body, e.g. form parameters "a=1&b=2"
     * @param cookie the Cookie header's value, or empty
     */
    public static void requestWnsHttpForNative(int method, String url, String body, String cookie, ABCWnsTransferCallback callback) {
        JSONObject request = new JSONObject();
        try {
            for (EnumHttpMethod m : EnumHttpMethod.values()) {
                if (m.value() == method) {
                    request.put("method", m.name().substring(1));
                }
            }
            request.put("url", url);
            request.put("body", body);
            request.put("cookie", cookie);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Logger.info(TAG, "requestWnsHttpForNative() url=" + url);
        ABCWnsDataTransfer.sendRequestForHttp(ABCWnsTransferCallback.WNS_HTTP_CMD, request, callback, ABCWnsTransferCallback.WNS_HTTP_CMD, null);
    }
}
