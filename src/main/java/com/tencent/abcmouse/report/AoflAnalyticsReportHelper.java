/*
 * Forwards game events, given as a JSON object string, to a game-event URL after merging in base
 * device and account fields. It also stores a real-time flag for game event reporting. The merged
 * object is sent as a single form field with an x-dcreport-source header, and the reply is only
 * logged. The flag is kept in MMKV as "1" or "0" under KEY_GAMEEVENT_REALTIME and read back by
 * isGameEventReportRealTime.
 */
package com.tencent.abcmouse.report;

import android.text.TextUtils;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.upload.OkHttpUtil;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.MMKVUtils;
import com.tencent.abcmouse.util.NetworkUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报在线游戏同学行为类
 */
public class AoflAnalyticsReportHelper {

    private static final String TAG = "UnityHelper";

    private static final String WEB_REPORT_URL = "https://w.game-events.example/game/event";

    //上报方式
    public static void setGameEventReportRealTime(String realTime) {
        // Any casing of "true" stores "1"; null, empty or any other text stores "0".
        if (!TextUtils.isEmpty(realTime) && realTime.equalsIgnoreCase("true")) {
            MMKVUtils.encodeString("KEY_GAMEEVENT_REALTIME", "1");
        } else {
            MMKVUtils.encodeString("KEY_GAMEEVENT_REALTIME", "0");
        }
    }

    public static boolean isGameEventReportRealTime() {
        String realtime = MMKVUtils.decodeString("KEY_GAMEEVENT_REALTIME");
        // An unset key reads as null and so counts as not real-time.
        return realtime != null && realtime.equals("1");
    }

    /**
     *  游戏内的关键时间节点定义，反馈给数据移动端
     * @param gameReportEvents:上报事件
     */
    public static void reportGameEventToWeb(String gameReportEvents) {
        Map<String, String> baseField = AoflAnalyticsReportHelper.getBaseField();

        try {
            // Invalid JSON throws JSONException, which is logged below, and nothing is sent.
            JSONObject postBody = new JSONObject(gameReportEvents);
            // Base fields overwrite caller keys of the same name; for example, a caller's
            // "platform" value is replaced with "Android".
            for (int i = 0; i < baseField.size(); i++) {
                String key = (String) baseField.keySet().toArray()[i];
                postBody.put(key, baseField.get(key));
            }

            HashMap<String,String> map = new HashMap<>();
            //设置上报业务
            map.put("x-dcreport-source","app");
            Headers headers = Headers.of(map);

            HashMap<String, String> requestParams = new HashMap<>();
            // The whole merged object travels as one string under the requestData form field.
            requestParams.put("requestData", postBody.toString());
            OkHttpUtil.postForm(WEB_REPORT_URL, headers, requestParams, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    //上报不做重试
                    Logger.i(TAG, "onFailure()");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        Logger.i(TAG, "onResponse()");
                    } finally {
                        response.close();
                    }
                }
            });

        } catch (JSONException e) {
            Logger.e(TAG, "json Exception:" + e.getMessage());
        } catch (Exception e) {
            Logger.e(TAG, "exception:" + e.getMessage());
        }
    }

    /**
     * ftime is the current time in milliseconds. clientip, member_id and ulog are omitted when
     * empty, while session_id is always put.
     */
    private static Map<String, String> getBaseField() {
        Map<String, String> params = new HashMap<>();
        // 毫秒
        params.put("ftime", System.currentTimeMillis() + "");
        // 用户信息
        params.put("session_id", Account.getSessionId());
        String ip = NetworkUtils.getIpAddress(GlobalContext.getContext(), false);
        if (!TextUtils.isEmpty(ip)) {
            params.put("clientip", ip);
        }
        params.put("platform", "Android");
        if (!TextUtils.isEmpty(Account.memberId)) {
            params.put("member_id", Account.memberId);
        }
        if (!TextUtils.isEmpty(Account.ulog)) {
            params.put("ulog", Account.ulog);
        }
        return params;
    }
}
