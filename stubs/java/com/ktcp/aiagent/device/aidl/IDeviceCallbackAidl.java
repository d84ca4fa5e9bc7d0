// Stand-in for the voice assistant's AIDL interface IDeviceCallbackAidl (com.ktcp.aiagent, not served):
// notices that the assistant's service sends to the app.
package com.ktcp.aiagent.device.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceCallbackAidl extends IInterface {

    String onResult(String method, String jsonParams) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceCallbackAidl {
        public Stub() {
            attachInterface(this, "com.ktcp.aiagent.device.aidl.IDeviceCallbackAidl");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
