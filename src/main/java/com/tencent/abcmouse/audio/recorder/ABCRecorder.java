package com.tencent.abcmouse.audio.recorder;

import com.tencent.abcmouse.log.Logger;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The first recorder's state and its answers from the streamed WeChat scoring
 * (WxAudioScoreUtil): a result or an error goes to the game as the practice events do.
 */
public class ABCRecorder {
    private static final String TAG = "ABCRecorder";

    /**
     * Kept by RecorderInitializer while the app is in the background.
     */
    public static volatile boolean isAppBackground = false;

    public static void onWxInitError(int code, String msg) {
        Logger.info(TAG, "onWxInitError code=" + code + " msg=" + msg);
        PracticeEventNotifier.sendSpeakResult("wx init error " + code + ": " + msg, true);
    }

    /**
     * The reply of the last fragment goes to the game whole, as a streamed result does.
     */
    public static void getScoreByDetail(ArrayList<String> texts, JSONObject result, int code, String msg, long uploadTime) {
        Logger.info(TAG, "getScoreByDetail texts=" + texts + " code=" + code + " msg=" + msg + " uploadTime=" + uploadTime);
        PracticeEventNotifier.sendPayload(result);
    }

    public static void onWxUploadError(ArrayList<String> texts, int code, String msg, boolean isEnd) {
        Logger.info(TAG, "onWxUploadError texts=" + texts + " code=" + code + " isEnd=" + isEnd + " msg=" + msg);
        if (isEnd) {
            PracticeEventNotifier.sendSpeakResult("wx upload error " + code + ": " + msg, true);
        }
    }
}
