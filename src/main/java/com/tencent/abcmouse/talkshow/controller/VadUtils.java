/*
 * Runs voice-activity detection over recorded audio frames and reports silence and end-of-speech
 * through a ProgressListener. start() builds a fresh EVad session. processAudio is then fed frame
 * after frame, with each frame noise-processed by TraeNsJni before it is classified. A call with
 * end == true releases the detector. All state is static, so only one detection session exists at
 * a time, and a new start() discards the previous one.
 */
package com.tencent.abcmouse.talkshow.controller;

import com.qq.wx.voice.vad.EVad;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.nslibtool.TraeNsJni;
import com.tencent.abcmouse.talkshow.callback.ProgressListener;

public class VadUtils {
    private static EVad vad;
    /**
     * Every frame is passed to the noise suppressor and the detector with this fixed size,
     * whatever length is supplied.
     */
    private static int frameSize = 640;
    public static int sampleRate = 16000;
    private static int maxDuration = 1000;
    private static boolean isFirstSpeak;
    private static long overStartTime;
    private static long firstSpeakStartTime;
    private static long startTime;
    private static ProgressListener listener;

    /**
     * The old detector is released before reset() nulls it, so a restart does not leak the native
     * instance.
     */
    public static void start(ProgressListener vadListener, int maxDurationMs) {
        if (vad != null) {
            vad.Release();
        }
        reset();
        listener = vadListener;
        vad = new EVad();
        maxDuration = maxDurationMs;
        // The count passed to Init never drops below 1000; for example, maxDurationMs = 600 gives
        // 1000 and 5000 stays 5000.
        int maxCountMs = Math.max(1000, maxDuration);
        vad.Init(sampleRate, maxCountMs, 3.0F, 500, 300);
    }

    public static void processAudio(boolean end, byte[] dataBuffer, int length, long noAudioDuration) {
        try {
            if (vad != null) {
                // Session start is taken from the first processed frame, not from start().
                if (startTime == 0L) {
                    startTime = System.currentTimeMillis();
                }

                if (!end) {
                    // These three length codes are logged as recording failures and skip detection
                    // for the frame.
                    if (length != -2 && length != -6 && length != -3) {
                        byte[] datas = TraeNsJni.getInstance().process(dataBuffer, frameSize);
                        // 2: speech detected, 3: silence
                        int vadResult = vad.AddData(datas, frameSize);
                        if (vadResult == 2 && !isFirstSpeak) {
                            isFirstSpeak = true;
                            firstSpeakStartTime = System.currentTimeMillis();
                        }

                        // The silence timer is stamped on the first silent frame and restarted
                        // each time it fires. With noAudioDuration 3000 and unbroken silence,
                        // onProgress(3000) is reported roughly every 3 s, and any speech frame
                        // clears it.
                        if (vadResult == 3) {
                            if (overStartTime == 0L) {
                                overStartTime = System.currentTimeMillis();
                            } else if (System.currentTimeMillis() - overStartTime > noAudioDuration) {
                                Logger.info("VadUtils", "checkVad() silenceOverTime");
                                overStartTime = System.currentTimeMillis();
                                if (listener != null) {
                                    listener.onProgress(noAudioDuration);
                                }
                            }
                        }

                        if (vadResult == 2) {
                            overStartTime = 0L;
                        }

                        // End of speech needs speech seen earlier, more than 1 s since it was
                        // first heard, and more than 4 s since the session's first frame.
                        // onComplete then fires on every silent frame meeting these conditions.
                        if (vadResult == 3 && isFirstSpeak && System.currentTimeMillis() - firstSpeakStartTime > 1000L && System.currentTimeMillis() - startTime > 4000L) {
                            Logger.info("VadUtils", "onSpeakToSlient");
                            if (listener != null) {
                                listener.onComplete();
                            }
                        }
                    } else {
                        Logger.error("VadUtils", "record failed " + length);
                    }
                } else {
                    // After this vad is null, so later calls are ignored until start() is called
                    // again.
                    vad.Release();
                    reset();
                }
            }
        } catch (Exception e) {
            // Exceptions from the native layers are swallowed here so a bad frame does not break
            // the recording loop.
            Logger.info("VadUtils", "checkVad exception", e);
        }

    }

    private static void reset() {
        vad = null;
        isFirstSpeak = false;
        overStartTime = 0L;
        firstSpeakStartTime = 0L;
        startTime = 0L;
        maxDuration = 1000;
        listener = null;
    }
}
