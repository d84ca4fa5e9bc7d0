// Stand-in for the TPNS push SDK's XGPushRegisterResult (the device token of a registration).
// The stand-in registers nothing, so none is made; the type is there for the receiver's callback.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
    private String token;

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "XGPushRegisterResult{token=" + token + "}";
    }
}
