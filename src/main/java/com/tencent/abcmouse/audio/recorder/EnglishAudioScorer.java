/*
 * Streams recorded audio to a remote scoring service through WNS requests, one init call followed
 * by numbered fragments. init resets the per-session counters inherited from BaseAudioScorer,
 * creates a session id, and sends the reference texts together with the caller's JSON. Each
 * addFragment call then uploads one Base64 chunk tagged with a sequence number and byte offset
 * that advance on every call, so calls must follow init and arrive in recording order. The init
 * result goes to a ScoreCallback, and fragment results go to a ScoreCallback2 only when the
 * service marks scoring finished or reports an error.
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

public class EnglishAudioScorer extends BaseAudioScorer {
    protected static String logTag = "EnglishAudioScorer";
    /**
     * JSON field names for the init and fragment bodies; they are protected and non-final, so a
     * subclass can replace them.
     */
    protected String sessionIdKey3 = "session_id";
    protected String refTextKey2 = "ref_text";
    protected String seqKey3 = "seq";
    protected String isEndKey2 = "is_end";
    protected String isFinishKey2 = "is_finish";
    protected String dataBase64Key3 = "data_base64";
    protected String offKey = "off";

    /**
     * Each action string is passed both as the WNS action and as the third argument of
     * sendWnsRequest.
     */
    protected String scoreInitAction = "abcmouse.extra.ScoreInit";
    protected String scoreFragAction = "abcmouse.extra.ScoreFrag";
    private static BaseAudioScorer instance3 = null;

    /**
     * The scorer is created on first call and reused afterward, so all callers share one session's
     * counters and state.
     */
    public static BaseAudioScorer getInstance() {
        if (instance3 == null) {
            instance3 = new EnglishAudioScorer();
        }
        return instance3;
    }

    @Override
    public void reset() {
        // Clears sequence and offset state so the next session's first fragment goes out with seq
        // 0 and off 0.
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
    public void init(ArrayList<String> refTextArrayList, JSONObject jsonObject, final ScoreCallback callback) {
        // Resetting first discards any previous session, including the stored init callback,
        // before new state is built.
        reset();
        // The caller's JSONObject is kept and written into, so the session id and ref texts are
        // added to that same object.
        initJson = jsonObject;

        for (String text : refTextArrayList) {
            refTexts.put(text);
        }

        sessionId = generateSessionId();// 确保unique

        try {
            // A JSON failure here is only logged, and the request is still sent with whatever
            // fields were set.
            initJson.put(sessionIdKey3, sessionId);
            initJson.put(refTextKey2, refTexts);
        } catch (JSONException e) {
            Logger.warn(logTag, "init json exception = ", e);
        }

        transferCallback = new ABCWnsTransferCallback() {
            @Override
            public void onTransferData(String action, String json, boolean isSuccess) {
                if (isSuccess) {
                    try {
                        Logger.info(logTag, "record score init json " + json);
                        JSONObject jsonObject = new JSONObject(json);

                        // A reply without "ret" reads as -1 and is reported through onFailure with
                        // the raw JSON.
                        final int ret = jsonObject.optInt("ret", -1);
                        if (ret == 0) {
                            callback.onSuccess();
                        } else {
                            Logger.info(logTag, "record score init failed");
                            callback.onFailure(json);
                        }
                    } catch (Exception e) {
                        Logger.info(logTag, "record score init failed");
                        callback.onFailure(json);
                    }
                } else {
                    Logger.info(logTag, "record score init failed");
                    callback.onFailure(json);
                }
            }
        };

        // The callback is stored in transferCallback so cancel() can reach it later.
        CommonWnsUtils.sendWnsRequest(scoreInitAction, initJson.toString(), scoreInitAction, transferCallback);
    }

    @Override
    public void cancel() {
        // Only the init callback is cancelled here, because fragment callbacks are local to
        // sendFragment and are not kept.
        transferCallback.cancel();
    }

    @Override
    public void addFragment(boolean isEnd, byte[] bytes, final ScoreCallback2 callback) {
        // Sends with the values from before the increment, so the offset counts the bytes sent
        // earlier: a first chunk of 320 bytes goes as seq 0, off 0, and the next as seq 1, off
        // 320.
        sendFragment(fragmentIndex, isEnd, bytes, byteCount, callback);
        byteCount += bytes.length;
        fragmentIndex++;
    }

    @Override
    protected void sendFragment(int fragmentIndex, boolean isEnd, byte[] bytes, int byteCount, final ScoreCallback2 callback) {
        // The fragment is the same object as initJson, not a copy, so every fragment also carries
        // the init fields such as ref_text, and each call overwrites seq, is_end, data_base64 and
        // off.
        JSONObject fragment = initJson;
        try {
            fragment.put(sessionIdKey3, sessionId);
            fragment.put(seqKey3, fragmentIndex);
            fragment.put(isEndKey2, isEnd ? 1 : 0);
            // NO_WRAP keeps the Base64 text on one line without inserted newlines.
            fragment.put(dataBase64Key3, Base64.encodeToString(bytes, Base64.NO_WRAP));
            fragment.put(offKey, byteCount);
        } catch (JSONException e) {
            // If building the fragment fails, the stack trace is printed and the request is still
            // sent.
            e.printStackTrace();
        }
        Log.d(logTag,"upload fragment " + fragment.toString());

        ABCWnsTransferCallback fragmentCallback = new ABCWnsTransferCallback() {
            @Override
            public void onTransferData(String action, String json, boolean isSuccess) {
                Logger.warn(logTag,
                        scoreFragAction + " isSuccess = " + isSuccess + " json=" + json);

                JSONObject response;
                if(isSuccess)
                {
                    try {
                        response = new JSONObject(json);
                        final int ret = response.optInt("ret", -1);

                        if(ret == 0)
                        {
                            // Successful replies for intermediate fragments have is_finish false
                            // and produce no callback, so only the final scoring reply reaches
                            // onSuccess.
                            boolean isCompleted = response.optBoolean(isFinishKey2, false);
                            // The callback may be null, in which case results are only logged.
                            if(isCompleted && callback != null)
                                callback.onSuccess(json);
                        }
                        else
                        {
                            String errorText = "record score upload failed " + json;
                            Logger.info(logTag, errorText);
                            if(callback != null)
                                callback.onError(errorText);
                        }
                    } catch (Exception e) {
                        String errorText = "response upload json parse error. json: " + json;
                        if(callback != null)
                            callback.onError(errorText);
                        Logger.e(logTag, errorText + " " + e.getMessage());
                    }
                }
                else
                {
                    String errorText = "response failed. json: " + json;
                    Logger.e(logTag, errorText);
                    if(callback != null)
                        callback.onError(errorText);
                }
            }
        };
        CommonWnsUtils.sendWnsRequest(scoreFragAction, fragment.toString(), scoreFragAction, fragmentCallback);
    }
}
