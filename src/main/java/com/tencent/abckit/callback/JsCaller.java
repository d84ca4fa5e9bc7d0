/*
 * Public shortcut for calling a script function and registering a JsCallback for its reply; it
 * only passes the call on to ABCHelper.
 */
package com.tencent.abckit.callback;

import com.tencent.abckit.binding.ABCHelper;
import com.tencent.abckit.binding.TransferData;

public class JsCaller {
    public static void callJsWithCallback(String methodName, TransferData data, JsCallback callback) {
        ABCHelper.callJsWithCallback(methodName, data, callback);
    }
}
