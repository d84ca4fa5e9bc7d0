// Stand-in for the voice assistant's AIDL interface IDeviceVoiceServiceAidl (com.ktcp.aiagent, not
// served): the service of another app, which is not rebuilt. Stub is the local side; a binder from
// another process gives no interface here.
package com.ktcp.aiagent.device.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceVoiceServiceAidl extends IInterface {

    String query(String method, String jsonParams) throws RemoteException;

    /** Fills the buffer with recorded audio. */
    void processAudio(byte[] buffer) throws RemoteException;

    void configureAudio(int sampleRate, int channels, int format, IDeviceAudioEventAidl listener) throws RemoteException;

    void registerCallback(IDeviceCallbackAidl callback) throws RemoteException;

    void startService() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceVoiceServiceAidl {
        private static final String DESCRIPTOR = "com.ktcp.aiagent.device.aidl.IDeviceVoiceServiceAidl";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceVoiceServiceAidl asInterface(IBinder binder) {
            return binder == null ? null : (IDeviceVoiceServiceAidl) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
