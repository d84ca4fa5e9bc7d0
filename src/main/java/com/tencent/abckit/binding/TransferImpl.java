/*
 * Implements Transfer for one call arriving through ABCBinding. Parameters are read from the
 * parsed JSON object, and every reply goes to script through ABCHelper.callJs. Success and failure
 * go to the given callback name, and progress goes to that name with "_p" appended. The key-value
 * progress methods all write into the one shared transferData, so each update resends every key
 * set so far.
 */
package com.tencent.abckit.binding;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

// noinspection unchecked
class TransferImpl implements Transfer {
    private final JSONObject params;
    private final String callbackName;
    private String progressCallbackName;
    private final TransferData transferData;

    public TransferImpl(JSONObject params, String callbackName) {
        this.params = params;
        this.callbackName = callbackName;
        this.transferData = new TransferData();

        // With no callback name, progressCallbackName stays null and every reply is dropped.
        if (!TextUtils.isEmpty(callbackName)) {
            this.progressCallbackName = callbackName + "_p";
        }
    }

    /**
     * Returns the parameter only when its runtime class equals the default's class. For example, a
     * default of 0 (Integer) against the JSON value 3.5 (Double) keeps 0. A default of an
     * unsupported type, including null, is always returned as is.
     */
    @Override
    public <T> T get(String key, T defaultValue) {
        T ret = defaultValue;

        if (isSupportedType(defaultValue)) {
            if (params != null && params.has(key)) {
                Object val = params.opt(key);
                if (val == null) {
                    ret = null;
                } else {
                    if (defaultValue.getClass() == val.getClass()) {
                        ret = (T) val;
                    } else {
                        // mismatched type
                        Log.d("TransferInner", "mismatched type or  ");
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Sends the given object as it is and leaves the shared transferData untouched.
     */
    @Override
    public void onProgress(TransferData data) {
        if (!TextUtils.isEmpty(progressCallbackName)) {
            ABCHelper.callJs(progressCallbackName, data);
        }
    }

    @Override
    public void onProgress(String key, String value) {
        transferData.put(key, value);
        if (!TextUtils.isEmpty(progressCallbackName)) {
            ABCHelper.callJs(progressCallbackName, transferData);
        }
    }

    @Override
    public void onProgress(String key, Number value) {
        transferData.put(key, value);
        if (!TextUtils.isEmpty(progressCallbackName)) {
            ABCHelper.callJs(progressCallbackName, transferData);
        }
    }

    @Override
    public void onProgress(String key, Boolean value) {
        transferData.put(key, value);
        if (!TextUtils.isEmpty(progressCallbackName)) {
            ABCHelper.callJs(progressCallbackName, transferData);
        }
    }

    @Override
    public TransferData obtainTransferData() {
        return transferData;
    }

    /**
     * Only logs when no callback name was given.
     */
    @Override
    public void onSuccess(TransferData transferData) {
        if (TextUtils.isEmpty(callbackName)) {
            Logger.debug(TAG, "callback name is null");
            return;
        }

        ABCHelper.callJs(callbackName, transferData);
    }

    @Override
    public void onFailure(String errMsg) {
        if (TextUtils.isEmpty(callbackName)) {
            Logger.error(TAG, "callback name is null");
            return;
        }
        // A failure payload is a new object with code 1 and no data keys; this overload always
        // uses 1 as the error code.
        TransferData data = new TransferData(1, errMsg);
        ABCHelper.callJs(callbackName, data);
    }

    @Override
    public void onFailure(int errCode, String errMsg) {
        if (TextUtils.isEmpty(callbackName)) {
            Logger.error(TAG, "callback name is null");
            return;
        }
        TransferData data = new TransferData(errCode, errMsg);
        ABCHelper.callJs(callbackName, data);
    }

    private static final String TAG = "TransferInner";

    private boolean isSupportedType(Object t) {
        if (t instanceof String || t instanceof Number || t instanceof Boolean) {
            return true;
        } else {
            return false;
        }
    }
}
