/*
 * Payload sent back to script. It holds a string-keyed map of strings, string arrays, numbers and
 * booleans plus a status header, and toJson turns it all into one JSON object. A default-built
 * instance means success, and the package-private error constructor marks failure.
 */
package com.tencent.abckit.binding;

import java.util.HashMap;

import org.json.JSONObject;

public class TransferData {
    /**
     * code is 0 for success and 1 for failure; errorCode carries the caller's own error number and
     * is written out as "eCode".
     */
    private int code = ERROR_CODE_SUCCESS;
    private int errorCode = ERROR_CODE_SUCCESS;
    private String msg = "";
    private final static int ERROR_CODE_SUCCESS = 0;
    private final static int ERROR_CODE_FAILED = 1;
    private String callbackName = "";
    private final HashMap<String, Object> data = new HashMap<>();

    public TransferData() {

    }

    TransferData(int errorCode, String errorMsg) {
        this.code = ERROR_CODE_FAILED;
        this.errorCode = errorCode;
        this.msg = errorMsg;
    }

    public TransferData(String key, Boolean value) {
        put(key, value);
    }

    public TransferData(String key, Number value) {
        put(key, value);
    }

    public TransferData(String key, String value) {
        put(key, value);
    }

    public String put(String key, String value) {
        return (String) data.put(key, value);
    }

    /**
     * Each put overwrites the key and returns the value it replaced, or null. A key holds one
     * value whatever its type.
     */
    public String[] put(String key, String[] value) {
        return (String[]) data.put(key, value);
    }

    public Number put(String key, Number value) {
        return (Number) data.put(key, value);
    }

    public Boolean put(String key, Boolean value) {
        return (Boolean) data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public void setCallbackName(String callbackName) {
        this.callbackName = callbackName;
    }

    String toJson() {
        HashMap<String, Object> outJson = new HashMap<String, Object>(){
            {
                put("code", code);
                put("msg", msg);
                put("eCode", errorCode);
                put("@nativeCallbackName", callbackName);
                put("data", data);
            }
        };


        return new JSONObject(outJson).toString();
    }
}
