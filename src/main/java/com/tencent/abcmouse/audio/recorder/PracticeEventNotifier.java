/*
 * Sends recorder events to the game's JavaScript layer. Each public method builds a JSONObject
 * holding a numeric "type" code, plus detail, URL or score fields, and passes it to dispatchToJs.
 * dispatchToJs queues a script on the Cocos2d-x GL thread that calls
 * window.Practice.onEventNotify. Every method is static and keeps no state, so it can be called
 * from any thread.
 */
package com.tencent.abcmouse.audio.recorder;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PracticeEventNotifier {

    public static void sendAppFront() {
        // The type codes are fixed per method: front 13, background 12, COS upload error 21, not
        // speak 23, status 1, message 0, warning 3, notice 5.
        sendTyped(13, "app front");
    }

    public static void sendAppBackground()
    {
        sendTyped(12, "app background");
    }

    public static void sendCosUploadError()
    {
        sendTyped(21, "cos upload error");
    }

    public static void sendNotSpeak()
    {
        sendTyped(23, "not speak");
    }

    public static void sendStatus(final String result)
    {
        sendTyped(1, result);
    }

    public static void sendMessage(final String result)
    {
        sendTyped(0, result);
    }

    public static void sendSpeakResult(final String result, final boolean hasSpeak)
    {
        final JSONObject jsonObject = new JSONObject();
        try {
            // putOpt skips null values, so a null result leaves out "detail" instead of sending a
            // null.
            jsonObject.putOpt("type", 4);
            jsonObject.putOpt("detail", result);
            jsonObject.putOpt("hasSpeak", hasSpeak);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dispatchToJs(jsonObject);
    }

    public static void sendPayload(final JSONObject payload)
    {
        final JSONObject jsonObject = new JSONObject();
        try {
            // Type 22 nests the caller's JSONObject whole under "payload".
            jsonObject.putOpt("type", 22);
            jsonObject.putOpt("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatchToJs(jsonObject);
    }

    public static void sendScoreResult(final JSONArray words, final String detail, final JSONArray scores, final JSONArray word_score_data, final String url, final String cardId, final boolean hasSpeak)
    {
        // Same as the detailed variant, with realScore fixed at 0.
        sendScoreResultDetailed(words, detail, scores, word_score_data, url, cardId, 0, hasSpeak);
    }

    public static void sendScoreResultDetailed(final JSONArray words, final String detail, final JSONArray scores, final JSONArray word_score_data, final String url, final String cardId, final int realScore, final boolean hasSpeak) {
        final JSONObject jsonObject = new JSONObject();

        try {
            // Type 9 carries the full score set; any null array, detail, URL or card id is left
            // out of the message by putOpt.
            jsonObject.putOpt("type", 9);
            jsonObject.putOpt("detail", detail);
            jsonObject.putOpt("words", words);
            jsonObject.putOpt("scores", scores);
            jsonObject.putOpt("word_score_data", word_score_data);
            jsonObject.putOpt("cardId", cardId);
            jsonObject.putOpt("realScore", realScore);
            jsonObject.putOpt("url", url);
            jsonObject.putOpt("hasSpeak", hasSpeak);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatchToJs(jsonObject);
    }

    public static void sendWarning(final String result) {
        sendTyped(3, result);
    }

    public static void sendNotice(final String result) {
        sendTyped(5, result);
    }

    public static void sendDetailAndUrl(final String result, final String url) {
        // Types 6 and 7 differ only in their code and carry the same detail and URL fields.
        sendTypedWithUrl(6, result, url);
    }

    public static void sendAltDetailAndUrl(final String result, final String url) {
        sendTypedWithUrl(7, result, url);
    }

    private static void dispatchToJs(final JSONObject payload) {
        // The script is queued rather than run at once because Cocos2d-x JavaScript evaluation is
        // tied to its GL thread.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The JSONObject's text is spliced into the script as an object literal, then
                // JSON.stringify turns it back into a string, so onEventNotify receives a JSON
                // string. The guard makes the call a no-op when Practice or its handler is not
                // defined.
                final String jsCode = "if(window && window.Practice && window.Practice.onEventNotify){" +
                        "window.Practice.onEventNotify(JSON.stringify(" +
                        payload +
                        "));}";
                Cocos2dxJavascriptJavaBridge.evalString(jsCode);
            }
        });
    }

    /**
     * Shared builder for the events that carry only a type code and a detail string.
     */
    private static void sendTyped(final int type, final String detail) {
        final JSONObject payload = new JSONObject();
        try {
            payload.putOpt("type", type);
            payload.putOpt("detail", detail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatchToJs(payload);
    }

    private static void sendTypedWithUrl(final int type, final String detail, final String url) {
        final JSONObject payload = new JSONObject();
        try {
            payload.putOpt("type", type);
            payload.putOpt("detail", detail);
            payload.putOpt("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatchToJs(payload);
    }

}
