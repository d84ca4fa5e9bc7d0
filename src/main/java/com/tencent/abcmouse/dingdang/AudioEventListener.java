/*
 * Takes audio events from the remote voice service over AIDL and reposts each to the given
 * Handler, with the event code as what and the JSON text as obj, moving it off the binder thread.
 */
package com.tencent.abcmouse.dingdang;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.ktcp.aiagent.device.aidl.IDeviceAudioEventAidl;

public class AudioEventListener extends IDeviceAudioEventAidl.Stub {

    private Handler handler = null;

    public AudioEventListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onAudioEvent(int event, String jsonParams) throws RemoteException {
        Log.d("AudioEvent", "onAudioEvent event: " + event + ", jsonParams: " + jsonParams);
        Message msg = handler.obtainMessage();
        msg.what = event;
        msg.obj = jsonParams;
        handler.sendMessage(msg);
    }
}
