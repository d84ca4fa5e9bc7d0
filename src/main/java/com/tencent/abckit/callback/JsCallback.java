/*
 * Receives the parsed JSON params of the script's reply, or null when the reply carried none.
 */
package com.tencent.abckit.callback;

import org.json.JSONObject;

public interface JsCallback {
    void onSuccess(JSONObject params);
}
