/*
 * Adapts the string-based WNS transfer callback to JSON. The text payload is parsed into a
 * JSONObject and handed to an abstract JSON overload that subclasses implement. The flag passed on
 * records whether the payload parsed, not the incoming isSuccess.
 */
package com.tencent.abcmouse.wns;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  解析成JSON格式的返回
 */

public abstract class ABCJsonTransferCallback extends ABCWnsTransferCallback {
    @Override
    public void onTransferData(String return_code,String json_data, boolean isSuccess){
        try {
            JSONObject jsonObj = new JSONObject(json_data);
            onTransferData(return_code,jsonObj,true);
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed text still produces a callback, with an empty object and false, so
            // subclasses get one JSON call per response either way.
            onTransferData(return_code,new JSONObject(),false);
        }
    }
    public abstract void onTransferData(String return_code,JSONObject json_data, boolean isSuccess);
}
