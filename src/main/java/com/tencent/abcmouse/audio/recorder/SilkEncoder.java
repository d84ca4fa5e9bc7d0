/*
 * Compresses audio bytes with TRSilk at 24000 Hz in and 16000 Hz out. The encoder is held in a
 * static field, so constructing a new SilkEncoder replaces the encoder used by every instance.
 * Calls must go construct, then init, then encode, then release. encode splits the input into
 * 1024-byte pieces and joins the encoded outputs.
 */
package com.tencent.abcmouse.audio.recorder;

import com.qq.wx.voice.vad.TRSilk;
import com.qq.wx.voice.vad.TRSilkException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SilkEncoder {

    static private int sampleRateIn = 24000;
    static private int sampleRateOut = 16000;
    static private TRSilk silkEncoder = null;

    public SilkEncoder() {
        silkEncoder = new TRSilk();
    }

    // encodes the data in chunks of 1024 bytes
    static private byte[] encodeChunks(byte[] data, int start, int end) throws TRSilkException {
        byte[] encode = null;
        // A null array or an empty range returns null. Otherwise 2500 bytes, for example, are
        // encoded as pieces of 1024, 1024 and 452.
        if ((data != null) && (end > start)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] midData = null;
            int i = start;

            for (i = start; i < end; i += 1024) {
                midData = silkEncoder.silkEncode(data, i, Math.min(1024, end - i));
                // A null result for a piece adds nothing to the output.
                if (midData != null) {
                    try {
                        baos.write(midData);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                baos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            encode = baos.toByteArray();
        }
        return encode;
    }

    public void init() {
        silkEncoder.silkInit(sampleRateIn, sampleRateOut);
    }

    public byte[] encode(byte[] data) {
        byte[] encode = null;
        // Null input returns null, and so does an encoding that throws TRSilkException after it is
        // logged.
        if (data != null) {

            try {
                encode = encodeChunks(data, 0, data.length);
            } catch (TRSilkException e) {
                e.printStackTrace();
            }
        }
        return encode;
    }

    public void release() {
        silkEncoder.silkRelease();
    }
}
