package com.tencent.abcmouse.wslive.ws.vad;

import java.nio.ByteBuffer;

/**
 * Hears a recording's microphone audio (16-bit mono PCM, LiveStreamManager.audioSampleRate) as it
 * is read: start, each buffer (the last one flagged finished), stop.
 */
public interface VadListener {
    void onStartRecord2();

    void onTransferData2(boolean isFinish, ByteBuffer audioData, int audioReadLen);

    void onStopRecord2();
}
