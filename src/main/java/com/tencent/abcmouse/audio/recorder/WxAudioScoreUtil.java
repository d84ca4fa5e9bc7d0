/*
 * Runs pronunciation scoring over HTTP with OkHttp in two stages: an init_stream call that opens a
 * session for a list of reference sentences, then transmit_stream calls that upload Base64 audio
 * fragments by sequence number. All state is static and shared by every caller: the current
 * session id, the sentences being scored, per-fragment retry counts, the end-fragment timer and a
 * cancel flag. initStream must run before transmitStream, because it creates the session id that
 * every later URL and body uses. Results and errors go to ABCRecorder; a fragment whose network
 * call fails is resent once before an upload error is reported.
 */
package com.tencent.abcmouse.audio.recorder;

import android.util.Base64;
import android.util.Log;
import android.util.SparseIntArray;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WxAudioScoreUtil {
    //http client
    private static OkHttpClient httpClient = new OkHttpClient.Builder().build();

    private static String appId = "YOUR_WX_APP_ID";
    private static String appIdCopy = "YOUR_WX_APP_ID";
    private static int workMode = 0;
    private static int evalModeDefault = 0;
    private static float scoreCoeffDefault = 1.0f; //分数系数
    private static String testUrl = "https://pr.test.example/proneval_test?cmd=19"; //测试环境地址
    private static String apiUrl = "https://api.pr.weixin.qq.com/cgi-bin/wxvoicereco?cmd=19"; //正式环境地址
    private static com.google.gson.Gson gson = new com.google.gson.Gson();

    private static String logTag = "WxAudioScoreUtil";
    private static long lastUploadTime = 0; //记录上次上传时间，计算请求耗时
    private static String sessionId = ""; //记录上次sessionId，用于重传
    /**
     * Keyed by fragment sequence number, and cleared on every initStream.
     */
    private static SparseIntArray retryCounts = new SparseIntArray(); //分片上传失败的重传次数
    private static ArrayList<String> pendingTexts = new ArrayList<>(); //当前待评测的sentence
    /**
     * Set by cancelRequests and read back by the init failure callback, so a cancelled init is not
     * reported as an error.
     */
    private static boolean cancelled = false; //标记请求被取消
    private static String requestTag = "WX_AUDIO_SCORE_REQUEST_TAG";
    
    //重置当前重传次数
    private static void clearRetryCounts() {
        synchronized (retryCounts) {
            retryCounts.clear();
        }
    }

    /**
     * 获取上传评测过程中分数系数
     */
    private static float getScoreCoeff(){
        // Reads the coefficient from WNS config, falling back to 1.0 when none is set.
        float coeff = ABCWnsConfigParser.getFloatConfig("GlobalComm", "AudioStreamUploadScoreCoeff",scoreCoeffDefault);
        Logger.info(logTag, "coeff " + coeff);
        return coeff;
    }

    private static String getAppId() {
        return appIdCopy;
    }

    private static String getApiUrl() {
        return apiUrl;
    }

    private static String buildUrl(String mode) {
        // Uses the sessionId current at call time, so it must run after generateSessionId. For
        // mode "transmit_stream" it appends "&appid=…&session_id=<id>&mode=transmit_stream" to the
        // API URL.
        return getApiUrl() + "&appid=" + getAppId() + "&session_id=" + sessionId + "&mode=" + mode;
    }

    /**
     * 初始化stream
     * @param refTextArrayList 目标文本
     * @param evalMode 评测精细度
     */
    public static void initStream(final ArrayList<String> refTextArrayList, int evalMode, final Callback callback) {
        lastUploadTime = 0; //清除请求耗时
        // Holds the caller's list itself, which is later passed to ABCRecorder with the final
        // result or an upload error.
        pendingTexts = refTextArrayList; //记录当前待评测的sentence
        clearRetryCounts();

        //拼装ref text数组
        StringBuilder refTextArrayListBuilder = new StringBuilder();
        for (int i = 0; i < refTextArrayList.size(); i++) {
            // Replaces the typographic right quote with a plain apostrophe and joins the sentences
            // with "|", so ["It’s red", "Go"] becomes "It's red|Go".
            refTextArrayListBuilder.append(refTextArrayList.get(i).replace("’","\'"));
            if (i < refTextArrayList.size() - 1) {
                refTextArrayListBuilder.append("|");
            }
        }
        JSONObject initJson = new JSONObject();
        // A new id for each init; every following fragment and retry is sent under it.
        sessionId = generateSessionId();//确保unique

        try {
            initJson.put("appid", getAppId());
            initJson.put("session_id", WxAudioScoreUtil.sessionId);
            initJson.put("mode", "init_stream");
            initJson.put("ref_text", refTextArrayListBuilder);
            initJson.put("work_mode", workMode);
            initJson.put("eval_mode", evalMode);
            initJson.put("score_coeff", getScoreCoeff());
            initJson.put("service_type", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is created without a media type, so Content-Type is set as an explicit header
        // below.
        RequestBody requestBody = RequestBody.create(null, initJson.toString());

        String url = buildUrl("init_stream");

        // Only this init request carries requestTag, so it is the only one cancelRequests can
        // find.
        Request request = new Request.Builder().url(url).post(requestBody).addHeader("Content-Type", "application/json").tag(requestTag).build();
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if(cancelled)
                {
                    // A failure from a cancelled call is swallowed and the flag is cleared, so the
                    // caller's callback is not invoked.
                    cancelled = false;
                    Logger.info(logTag, "cancel wx init request");
                }
                else{
                    callback.onFailure(call, e);
                    Logger.info(logTag, "wx record score init failed");

                    // -101 marks a transport failure at init, as opposed to a server-side error
                    // code.
                    ABCRecorder.onWxInitError(-101, "response onFailure. e:  " + e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                cancelled = false;
                String json = "";
                if (response.body() != null) {
                    // OkHttp response bodies can be read only once, so the caller's onResponse
                    // below gets a Response whose body has already been consumed.
                    json = response.body().string();
                }

                // -102 stays in place when the body is not JSON or has no "ret", so both cases are
                // reported as -102.
                int errcode = -102;

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("ret")) {
                        errcode = jsonObject.getInt("ret");
                    }

                    if (errcode == 0) {
                        callback.onResponse(call, response);
                    } else {

                        // The IOException is null on this path, so the caller's onFailure must
                        // handle a null exception.
                        callback.onFailure(call, null);

                        ABCRecorder.onWxInitError(errcode, "ret != 0. errorcode_debug: " + (jsonObject.has("errcode_debug") ? jsonObject.getString("errcode_debug") : ""));
                        Logger.info(logTag, "init failed " + json);
                    }
                } catch (JSONException e) {
                    callback.onFailure(call, null);

                    ABCRecorder.onWxInitError(errcode, "response json parse error. responseBody: " + json);
                    Logger.info(logTag, "init failed " + json);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 取消请求
     */
    static void cancelRequests() {
        // Both queued and running calls are searched; the flag is set only if a call carrying the
        // tag is found.
        for (Call call : httpClient.dispatcher().queuedCalls()) {
            if (Objects.equals(call.request().tag(), requestTag)) {
                cancelled = true;
                call.cancel();
            }
        }
        for (Call call : httpClient.dispatcher().runningCalls()) {
            if (Objects.equals(call.request().tag(), requestTag)) {
                cancelled = true;
                call.cancel();
            }
        }
    }

    //生成新的session_id，时间戳不足20位时补A
    private static String generateSessionId() {
        // Millisecond time padded to 20 characters; a 13-digit value gets seven 'A's appended.
        StringBuilder timeStampBuilder = new StringBuilder(new Date().getTime() + "");
        while (timeStampBuilder.length() < 20)
            timeStampBuilder.append("A");
        Logger.info(logTag, "getTimeStamp " + timeStampBuilder);
        return timeStampBuilder.toString();
    }

    /**
     * 上传文件分片
     */
    public static void transmitStream(final int seq, final boolean isEnd, final byte[] data) {

        JSONObject voiceJson = new JSONObject();
        try {
            voiceJson.put("appid", getAppId());
            voiceJson.put("session_id", sessionId);
            voiceJson.put("mode", "transmit_stream");
            voiceJson.put("seq", seq);
            voiceJson.put("is_end", isEnd ? 1 : 0);
            // The file and encode type values are sent as fixed constants.
            voiceJson.put("voice_file_type", 1);
            voiceJson.put("voice_encode_type", 6);

            voiceJson.put("user_voice_form_data", Base64.encodeToString(data, Base64.NO_WRAP));
            voiceJson.put("service_type", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //请求计时
        if (isEnd) {
            // Only the end fragment starts the timer, and a retry of it restarts the timer, so the
            // measured time covers the last send of the end fragment up to its reply.
            lastUploadTime = System.currentTimeMillis();
        }

        RequestBody requestBody = RequestBody.create(null, voiceJson.toString());

        String url = buildUrl("transmit_stream");
        // There is no tag here, so cancelRequests never cancels fragment uploads.
        Request request = new Request.Builder().url(url).post(requestBody).addHeader("Content-Type", "application/json").build();
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Any transport failure for a fragment goes through the retry limit check.
                retryUpload(seq, isEnd, data);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = "";
                if (response.body() != null) {
                    json = response.body().string();
                }
                Log.d(logTag, "uploadVoice onResponse " + isEnd + " " + json);
                // Replies to intermediate fragments are only logged and their ret is not checked;
                // only the end fragment's reply is passed to ABCRecorder, with code 0 and the
                // elapsed upload time.
                if (isEnd) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        long uploadTime = System.currentTimeMillis() - lastUploadTime;
                        ABCRecorder.getScoreByDetail(pendingTexts, jsonObject,0,"success",uploadTime);
                    } catch (JSONException e) {
                        // -202 marks an end-fragment reply that could not be parsed as JSON.
                        ABCRecorder.onWxUploadError(pendingTexts, -202, "response json parse error. responseBody: " + json, true);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 分片上传失败重传
     */
    private static void retryUpload(final int seq, final boolean isEnd, final byte[] data) {
        Logger.info(logTag, "reUpload " + seq + " " + isEnd + " " + sessionId);

        int maxRetryCount = 1;//最多重传次数
        // With a maximum of 1, the first failure finds count 0, resends and stores 1, and the
        // second failure finds 1 and reports -201. Each fragment is therefore sent at most twice.
        int retryCount;
        synchronized (retryCounts) {
            retryCount = retryCounts.get(seq, 0);
            if (retryCount != maxRetryCount) {
                retryCounts.put(seq, retryCount + 1);
            }
        }
        if (retryCount == maxRetryCount) {
            String errorStr = "wx : max retry count but upload still failed. sequence: " + seq + " isEnd: " + isEnd + " timestamp: " + sessionId + " maxRetryCount: " + maxRetryCount;
            Logger.info(logTag, errorStr);
            ABCRecorder.onWxUploadError(pendingTexts, -201, errorStr, isEnd);
            return;
        }
        transmitStream(seq, isEnd, data);
    }

}
