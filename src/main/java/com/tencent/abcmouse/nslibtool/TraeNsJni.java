/*
 * Lazily creates one shared instance whose two public methods forward straight to native calls in
 * the "ns" library, which is loaded when the class initializes, so argument handling and results
 * come entirely from the native code.
 */
package com.tencent.abcmouse.nslibtool;

public class TraeNsJni {
    static {
        System.loadLibrary("ns");
    }

    static TraeNsJni instance = null;

    public static TraeNsJni getInstance() {
        if (null == instance) {
            instance = new TraeNsJni();
        }

        return instance;
    }

    public byte[] process(byte[] byteDataIn, long nLengFrame) {
        return doNS(byteDataIn, nLengFrame);
    }

    public boolean initialize(int sampleRate, int channel) {
        return init(sampleRate, channel);
    }

    private native byte[] doNS(byte[] byteDataIn, long nLengFrame);

    private native boolean init(int sampleRate, int channel);
}
