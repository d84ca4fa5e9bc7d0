/*
 * Runs the same shared two-step session as BaseAudioScorer with a separate pair of commands and
 * different keys: text, a boolean finished flag and offset. It reuses the inherited static state,
 * so a session started here replaces one started through the base class. Init success depends only
 * on the transport succeeding, not on a ret field. Every successful fragment response is first
 * passed to ABCRecorderV3.onSteamBack, so intermediate results reach the recorder, while the
 * listener's onSuccess fires only when the response says finished.
 */
package com.tencent.abcmouse.audio.recorder;

import android.util.Base64;
import android.util.Log;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChineseAudioScorer extends BaseAudioScorer {
    protected static String TAG2 = "ChineseAudioScorer";

    /**
     * Created on the first getInstance call and returned by later calls.
     */
    protected static BaseAudioScorer instance2 = null;

    protected String sessionIdKey2 = "session_id";
    protected String textKey = "text";
    protected String seqKey2 = "seq";
    /**
     * Both this request key and the response key below are "finished"; the request uses
     * finishedKey and the response check uses isFinishedKey.
     */
    protected String finishedKey = "finished";
    protected String isFinishedKey = "finished";
    protected String dataBase64Key2 = "data_base64";
    protected String offsetKey2 = "offset";
    protected String scoreInitCmd2 = "abcmouse.extra.ChineseScoreInit";
    protected String scoreFragCmd2 = "abcmouse.extra.ChineseScoreFrag";

    public static BaseAudioScorer getInstance() {
        if (instance2 == null) instance2 = new ChineseAudioScorer();
        return instance2;
    }

    /**
     * The fields cleared here are static fields of BaseAudioScorer, so this also resets any
     * session begun through the base class.
     */
    @Override
    public void reset() {
        counters.clear();
        fragmentIndex = 0;
        byteCount = 0;
        refTexts = new JSONArray();
        transferCallback = null;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void init(ArrayList<String> texts, JSONObject json, final ScoreCallback callback) {
        reset();

        String TAGc = TAG2;
        initJson = json;

        for (String text : texts) {
            refTexts.put(text);
        }

        sessionId = generateSessionId();

        try {
            json.put(sessionIdKey2, sessionId);
            json.put(textKey, refTexts);
        } catch (JSONException e) {
            Logger.info(TAGc, "init json exception = ", e);
        }

        transferCallback = new ABCWnsTransferCallback() {
            @Override
            public void onTransferData(String pkgName, String response, boolean isSuccess) {
                // Success is judged only by the transport flag; the response body is not
                // inspected.
                if (isSuccess) {
                    callback.onSuccess();

                } else {
                    Logger.debug(TAG2, "record score init failed");
                    callback.onFailure(response);
                }
            }
        };
        CommonWnsUtils.sendWnsRequest(scoreInitCmd2, json.toString(), scoreInitCmd2, transferCallback);
    }

    @Override
    public void cancel() {
        transferCallback.cancel();
    }

    @Override
    public void addFragment(boolean isEnd, byte[] data, ScoreCallback2 callback) {
        sendFragment(fragmentIndex, isEnd, data, byteCount, callback);
        byteCount += data.length;
        fragmentIndex++;
    }

    @Override
    protected void sendFragment(int seq, boolean isEnd, byte[] data, int byteCount, final ScoreCallback2 listener) {
        JSONObject json = initJson;
        try {
            json.put(sessionIdKey2, sessionId);
            json.put(textKey, refTexts);
            json.put(seqKey2, seq);
            // Unlike the base class, the end flag is sent as a JSON boolean rather than 1 or 0.
            json.put(finishedKey, isEnd);
            json.put(dataBase64Key2, Base64.encodeToString(data, Base64.NO_WRAP));
            json.put(offsetKey2, byteCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG2, "upload fragment " + json.toString());
        final String TAGc = TAG2;

        ABCWnsTransferCallback callback = new ABCWnsTransferCallback() {
            @Override
            public void onTransferData(String msg, String json, boolean isSuccess) {
                Logger.info(TAGc, scoreFragCmd2 + " isSuccess = " + isSuccess + " json=" + json);
                if (isSuccess) {
                    // Every successful body goes to the recorder before parsing, even one that
                    // later fails to parse.
                    ABCRecorderV3.onSteamBack(json);
                    try {
                        JSONObject responseJson = new JSONObject(json);
                        // A missing or false finished flag leaves the listener uncalled and raises
                        // no error.
                        boolean finished = responseJson.optBoolean(isFinishedKey, false);
                        if (finished) {
                            if (listener != null)
                                listener.onSuccess(json);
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
        CommonWnsUtils.sendWnsRequest(scoreFragCmd2, json.toString(), scoreFragCmd2, callback);
    }
}
