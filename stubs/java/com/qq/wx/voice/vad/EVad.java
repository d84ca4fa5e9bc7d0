// Replacement for the WeChat voice SDK's EVad (com.qq.wx.voice.vad, not served; its work was in
// libWXVoice): voice activity detection on 16-bit mono PCM by the frames' energy.
// A frame is loud when its RMS exceeds sNRatio times the background level (a running mean of the quiet
// frames over about bWin ms) and a floor. Speech starts after bConfirm ms of loud frames and ends after
// silTime ms of quiet ones. AddData answers 2 while in speech and 3 while in silence.
package com.qq.wx.voice.vad;

public class EVad {

    private static final int SPEECH = 2;
    private static final int SILENCE = 3;

    /** RMS below which a frame never counts as speech (about -40 dBFS). */
    private static final double MIN_SPEECH_RMS = 330;

    private int sampleRate;
    private int bWin;
    private float sNRatio;
    private int silTime;
    private int bConfirm;
    private double noise;
    private int loudMs;
    private int quietMs;
    private boolean speech;

    public int Init(int sampleRate, int bWin, float sNRatio, int silTime, int bConfirm) {
        this.sampleRate = sampleRate;
        this.bWin = Math.max(1, bWin);
        this.sNRatio = sNRatio;
        this.silTime = silTime;
        this.bConfirm = bConfirm;
        noise = MIN_SPEECH_RMS / 2;
        loudMs = 0;
        quietMs = 0;
        speech = false;
        return 0;
    }

    public int AddData(byte[] data, int length) {
        int samples = Math.min(length, data.length) / 2;
        if (samples == 0 || sampleRate <= 0) {
            return speech ? SPEECH : SILENCE;
        }
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            int sample = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = Math.sqrt(sum / samples);
        int frameMs = Math.max(1, samples * 1000 / sampleRate);
        if (rms > Math.max(sNRatio * noise, MIN_SPEECH_RMS)) {
            loudMs += frameMs;
            quietMs = 0;
        } else {
            noise += (rms - noise) * Math.min(1.0, (double) frameMs / bWin);
            quietMs += frameMs;
            loudMs = 0;
        }
        if (!speech && loudMs >= bConfirm) {
            speech = true;
        } else if (speech && quietMs >= silTime) {
            speech = false;
        }
        return speech ? SPEECH : SILENCE;
    }

    public int Release() {
        sampleRate = 0;
        speech = false;
        return 0;
    }
}
