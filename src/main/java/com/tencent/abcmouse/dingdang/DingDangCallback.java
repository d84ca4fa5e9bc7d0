/*
 * Takes named callbacks from the remote voice service and posts each to the Handler as code 1001
 * with a Bundle under keys "method" and "params", which DingDangWrapper.handleMessage unpacks; the
 * remote caller always gets null back.
 */
package com.tencent.abcmouse.dingdang;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.ktcp.aiagent.device.aidl.IDeviceCallbackAidl;

public class DingDangCallback extends IDeviceCallbackAidl.Stub {

    private Handler handler = null;

    public DingDangCallback(Handler handler) {
        this.handler = handler;
    }

    @Override
    public String onResult(String method, String jsonParams) throws RemoteException {
        Log.d("Callback", "onAudioEvent event: " + method + ", jsonParams: " + jsonParams);
        Message msg = handler.obtainMessage();
        msg.what = 1001;
        Bundle params = new Bundle();
        params.putString("method", method);
        params.putString("params", jsonParams);
        msg.obj = params;
        handler.sendMessage(msg);
        return null;
    }
}
