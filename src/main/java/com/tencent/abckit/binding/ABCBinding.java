/*
 * Entry point for calls from script. It parses the JSON parameter string, wraps it with the
 * callback name in a TransferImpl, and dispatches by method name. Two reserved names go to the
 * registered downloaders, names starting with "@jsCallback" settle a waiting native callback, and
 * every other name is looked up through ABCHelper.
 */
package com.tencent.abckit.binding;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.abckit.DownloaderRegistry;
import com.tencent.abckit.callback.CallbackRegistry;
import com.tencent.abckit.callback.JsCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ABCBinding {
    public final static String TAG = "ABCBinding";
    public final static int ERROR_CODE_METHOD_NOT_DEFINED = -1;
    public final static int ERROR_CODE_PARAMS_ERROR = -2;

    /**
     * Returns 0 when the call was dispatched, -2 when params is not valid JSON and -1 when no
     * handler has the name. Results reach script later through the Transfer's callback, not
     * through this return value.
     */
    public static int execute(String methodName, String params, String callbackName) {
        Log.d(TAG, "receive Method=" + methodName);
        int ret = 0;
        JSONObject jsonObject = null;

        try {
            // Null or empty params leave jsonObject null, so handlers see every key as absent and
            // get their defaults.
            if (!TextUtils.isEmpty(params)) {
                jsonObject = new JSONObject(params);
                Logger.debug(TAG, "json:" + jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ret = ERROR_CODE_PARAMS_ERROR;
            return ret;
        }

        Transfer transfer = new TransferImpl(jsonObject, callbackName);

        // If init has not run, the getter returns null and the name falls through to the table
        // lookup, which has no such key, so the call returns -1.
        if ("@downloadFile".equals(methodName) && DownloaderRegistry.getDownloader() != null) {
            DownloaderRegistry.getDownloader().execute(transfer);
        } else if ("@downloadZipFile".equals(methodName) && DownloaderRegistry.getZipDownloader() != null) {
            DownloaderRegistry.getZipDownloader().execute(transfer);
        } else if (!TextUtils.isEmpty(methodName) && methodName.startsWith("@jsCallback") && CallbackRegistry.getInstance() != null) {
            JsCallback callback = CallbackRegistry.getInstance().getCallback(methodName);
            if (callback != null) {
                callback.onSuccess(jsonObject);
                CallbackRegistry.getInstance().unregister(methodName);
            }
        } else {
            ExecutableMethod method = ABCHelper.get(methodName);
            if (method == null) {
                ret = ERROR_CODE_METHOD_NOT_DEFINED;
            } else {
                method.execute(transfer);
            }
        }

        return ret;
    }
}
