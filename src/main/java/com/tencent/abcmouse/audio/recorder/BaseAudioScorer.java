/*
 * Streams recorded audio to a scoring service in two steps. init sends the ScoreInit command with
 * a fresh session id and the reference texts. addFragment then sends each audio chunk as Base64
 * with its sequence number and byte offset through the ScoreFrag command. The session state
 * (fragment index, byte count, session id, texts, init JSON and init callback) is static, so every
 * instance and subclass shares one session and a new init resets it. A fragment's response reaches
 * the listener only when the service marks the session finished or reports a failure.
 */
package com.tencent.abcmouse.audio.recorder;

import android.util.Base64;
import android.util.Log;
import android.util.SparseIntArray;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * cmd一样 session_id 每次都不一样
 */

public class BaseAudioScorer {
    /**
     * Holds the init request's callback; cancel() acts on it and reset() drops it.
     */
    protected static ABCWnsTransferCallback transferCallback;

    private static BaseAudioScorer instance = null;

    protected static String TAG = "BaseAudioScorer";

    protected static int fragmentIndex = 0;
    protected static int byteCount = 0;
    protected static String sessionId = "";

    protected String sessionIdKey = "session_id";
    protected String refTextKey = "ref_text";
    protected String seqKey = "seq";
    protected String isEndKey = "is_end";
    protected String isFinishKey = "is_finish";
    protected String dataBase64Key = "data_base64";
    protected String offsetKey = "off";

    protected String scoreInitCmd = "abcmouse.extra.ScoreInit";
    protected String scoreFragCmd = "abcmouse.extra.ScoreFrag";

    protected static SparseIntArray counters = new SparseIntArray();

    protected static JSONArray refTexts;
    protected static boolean started = false;

    protected static JSONObject initJson;

    /**
     * Called at the start of init so the sequence number and offset restart at 0 and the texts go
     * into a new array.
     */
    public void reset() {
        counters.clear();
        fragmentIndex = 0;
        byteCount = 0;
        refTexts = new JSONArray();
        transferCallback = null;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void init(ArrayList<String> texts, JSONObject json, final ScoreCallback callback) {
        reset();

        String TAGc = TAG;
        // The caller's JSON object is kept and then changed in place: it gains session_id and
        // ref_text here and every fragment field later.
        initJson = json;

        for (String text : texts) {
            refTexts.put(text);
        }

        sessionId = generateSessionId();

        try {
            json.put(sessionIdKey, sessionId);
            json.put(refTextKey, refTexts);
        } catch (JSONException e) {
            Logger.info(TAGc, "init json exception = ", e);
        }

        transferCallback = new ABCWnsTransferCallback() {
            // The second argument, named sessionId, carries the response body and is parsed as
            // JSON. A ret of 0 means success; any other ret, a parse error or a transport failure
            // passes that body to onFailure.
            @Override
            public void onTransferData(String pkgName, String sessionId, boolean isSuccess) {
                if (isSuccess) {
                    try {
                        int ret = -1;
                        Logger.debug(TAG, "record score init json " + sessionId);
                        JSONObject json = new JSONObject(sessionId);
                        ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            callback.onSuccess();
                        } else {
                            Logger.debug(TAG, "record score init failed");
                            callback.onFailure(sessionId);
                        }
                    } catch (Exception e) {
                        Logger.debug(TAG, "record score init failed");
                        callback.onFailure(sessionId);
                    }
                } else {
                    Logger.debug(TAG, "record score init failed");
                    callback.onFailure(sessionId);
                }
            }
        };
        CommonWnsUtils.sendWnsRequest(scoreInitCmd, json.toString(), scoreInitCmd, transferCallback);
    }

    public void cancel() {
        transferCallback.cancel();
    }

    public static String generateSessionId() {
        return UUID.randomUUID().toString().toLowerCase();
    }

    /**
     * Each fragment's offset is the byte count sent before it. For chunks of 3200, 3200 and 1600
     * bytes the calls send seq 0 at off 0, seq 1 at off 3200 and seq 2 at off 6400.
     */
    public void addFragment(boolean isEnd, byte[] data, ScoreCallback2 callback) {
        sendFragment(fragmentIndex, isEnd, data, byteCount, callback);

        byteCount += data.length;
        fragmentIndex++;
    }

    protected void sendFragment(int seq, boolean isEnd, byte[] data, int byteCount, final ScoreCallback2 listener) {
        // This is the same object as initJson, so each fragment overwrites the previous fragment's
        // fields; all keys are set again every time.
        JSONObject json = initJson;
        try {
            json.put(sessionIdKey, sessionId);
            json.put(refTextKey, refTexts);
            json.put(seqKey, seq);
            // The end flag goes out as the number 1 or 0.
            json.put(isEndKey, isEnd ? 1 : 0);
            // NO_WRAP keeps the Base64 text on a single line with no line breaks.
            json.put(dataBase64Key, Base64.encodeToString(data, Base64.NO_WRAP));
            json.put(offsetKey, byteCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "upload fragment " + json.toString());
        final String TAGc = TAG;

        ABCWnsTransferCallback callback = new ABCWnsTransferCallback() {
            @Override
            public void onTransferData(String msg, String json, boolean isSuccess) {
                Logger.info(TAGc, scoreFragCmd + " isSuccess = " + isSuccess + " json=" + json);
                if (isSuccess) {
                    try {
                        int ret = -1;
                        JSONObject responseJson = new JSONObject(json);
                        ret = responseJson.optInt("ret",-1);
                        // A ret of 0 without is_finish calls nothing, so intermediate
                        // acknowledgements are silent.
                        if (ret == 0) {
                            boolean  finish = responseJson.optBoolean(isFinishKey, false);
                            if (finish) {
                                if (listener != null)
                                    listener.onSuccess(json);
                            }
                        } else {
                            String errorMsg = "record score upload failed " + json;
                            Logger.debug(TAGc, errorMsg);
                            if (listener != null) {
                                listener.onError(errorMsg);
                            }
                        }
                    } catch (Exception e) {
                        String errorMsg = "response upload json parse error. json: " + json;
                        if (listener != null) {
                            listener.onError(errorMsg);
                        }
                        Logger.error(TAGc, errorMsg + " " + e.getMessage());
                    }
                } else {
                    String errorMsg = "response failed. json: " + json;
                    Logger.error(TAGc, errorMsg);
                    if (listener != null) {
                        listener.onError(errorMsg);
                    }
                }
            }
        };
        CommonWnsUtils.sendWnsRequest(scoreFragCmd, json.toString(), scoreFragCmd, callback);
    }
}
