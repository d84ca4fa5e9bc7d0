package com.tencent.abcmouse.audio.recorder;

import com.tencent.abcmouse.log.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Encodes a recording's 16-bit mono PCM to MP3 as it is read: start opens the encoder and the MP3
 * file, each encodePcm returns the MP3 bytes it made (readable in getMp3Buffer until the next
 * call) and appends them to the file, finish flushes the rest and closes both.
 */
public class PcmToMp3Encoder {
    private static final String TAG = "PcmToMp3Encoder";
    public static final PcmToMp3Encoder INSTANCE = new PcmToMp3Encoder();

    private byte[] mp3Buffer = new byte[0];
    private FileOutputStream mp3File;

    private PcmToMp3Encoder() {
    }

    public synchronized void start(int sampleRate, int bufferSize, String mp3Path) {
        LameMp3Encoder.init(sampleRate, 1, sampleRate, 32, 7);
        // LAME's bound for one call: 1.25 x samples + 7200
        mp3Buffer = new byte[(int) (7200 + bufferSize * 1.25)];
        closeFile();
        try {
            mp3File = new FileOutputStream(mp3Path);
        } catch (IOException e) {
            Logger.warn(TAG, "can't open " + mp3Path, e);
        }
    }

    /**
     * pcm holds little-endian 16-bit samples; samples is how many of them to encode.
     */
    public synchronized int encodePcm(byte[] pcm, int samples) {
        short[] shorts = new short[samples];
        ByteBuffer.wrap(pcm, 0, samples * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        int length = LameMp3Encoder.encode(shorts, shorts, samples, mp3Buffer);
        write(length);
        return Math.max(length, 0);
    }

    public byte[] getMp3Buffer() {
        return mp3Buffer;
    }

    public synchronized int finish() {
        int length = LameMp3Encoder.flush(mp3Buffer);
        write(length);
        LameMp3Encoder.close();
        closeFile();
        return Math.max(length, 0);
    }

    private void write(int length) {
        if (mp3File != null && length > 0) {
            try {
                mp3File.write(mp3Buffer, 0, length);
            } catch (IOException e) {
                Logger.warn(TAG, "write mp3 failed", e);
            }
        }
    }

    private void closeFile() {
        if (mp3File != null) {
            try {
                mp3File.close();
            } catch (IOException e) {
                Logger.warn(TAG, "close mp3 failed", e);
            }
            mp3File = null;
        }
    }
}
