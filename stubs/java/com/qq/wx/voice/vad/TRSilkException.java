// Stand-in for the WeChat voice SDK's TRSilkException (com.qq.wx.voice.vad, not served).
package com.qq.wx.voice.vad;

public class TRSilkException extends Exception {

    public TRSilkException(String message) {
        super(message);
    }
}
