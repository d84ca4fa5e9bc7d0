// Stand-in for the voice assistant's AIDL interface IDeviceAudioEventAidl (com.ktcp.aiagent, not
// served): audio events that the assistant's service sends to the app.
package com.ktcp.aiagent.device.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceAudioEventAidl extends IInterface {

    void onAudioEvent(int event, String jsonParams) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceAudioEventAidl {
        public Stub() {
            attachInterface(this, "com.ktcp.aiagent.device.aidl.IDeviceAudioEventAidl");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
