package com.tencent.abcmouse.unity;

/**
 * 网络请求回调类
 */

public interface UnityTinyCallback {
    /**
     * Called once per request with the WNS success flag and the raw response.
     */
    void onResponse(boolean success, String response);
}
