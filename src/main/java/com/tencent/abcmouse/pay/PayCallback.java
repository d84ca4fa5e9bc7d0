package com.tencent.abcmouse.pay;

import org.json.JSONObject;

/** The answer to a purchase or a restore check. */
public interface PayCallback {
    void paySuccess(JSONObject data);

    void payFailed(int errorCode, String msg);
}
