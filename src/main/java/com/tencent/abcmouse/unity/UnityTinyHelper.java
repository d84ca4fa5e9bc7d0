/*
 * Sends a command and body through CommonWnsUtils and relays the result to an optional
 * UnityTinyCallback. Each request gets a unique "tiny_" tag so its send log line can be matched
 * with its response log line.
 */
package com.tencent.abcmouse.unity;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;

/**
 * 网络请求方法类
 */

public class UnityTinyHelper {

    private static final String TAG = "UnityTinyHelper";
    private static final String TAG_PREFIX = "tiny_";
    /**
     * This counter increases once per request, so the first tags are "tiny_0", then "tiny_1", and
     * so on.
     */
    private static int requestId = 0;

    /**
     * 公共发送请求方法
     *
     * @param cmd      WNS命令
     * @param body     传输Body
     * @param callback 请求回调
     */
    public static void sendRequest(final String cmd, String body, final UnityTinyCallback callback) {
        final String tag = TAG_PREFIX + requestId++;
        Logger.info(TAG, String.format("cmd=%s, body=%s, tag=%s", cmd, body, tag));
        ABCWnsTransferCallback wnsCallback = new ABCWnsTransferCallback() {
            @Override
            public void onTransferData(String s, String response, boolean success) {
                Logger.info(TAG, String.format("cmd=%s, tag=%s, success=%b, json=%s", cmd, tag, success, response));
                // With no callback the response is only logged as a warning and otherwise dropped.
                if (callback != null) {
                    callback.onResponse(success, response);
                } else {
                    Logger.warn(TAG, String.format("cmd=%s, tag=%s, callback is null!", cmd, tag));
                }
            }
        };
        // The tag is attached to the WNS callback before sending, so the response is reported
        // under the same tag.
        wnsCallback.wnsTag = tag;
        CommonWnsUtils.sendWnsRequest(cmd, body, cmd, wnsCallback);
    }
}
