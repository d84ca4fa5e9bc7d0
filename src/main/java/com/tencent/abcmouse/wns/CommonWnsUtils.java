/*
 * Builds and sends wns requests, and runs the wns login flow that reports back to the Cocos
 * JavaScript runtime. sendWnsRequest and sendCommonWnsForCocos both go through sendWnsRequestBase.
 * That method fills the request fields of ABCWnsTransferCallback, which later drive its timing
 * report and single retry. wnsLogin logs in through TinyChannelManager. The static callbackNum and
 * sIsCallToJS make loginCallbackToJs deliver at most one result per login round to
 * window.wns.onTransferFinished.
 */
package com.tencent.abcmouse.wns;

import NS_ABCMOUSE_PROTOCOL.JsonReq;

import android.text.TextUtils;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;
import com.tencent.abcmouse.util.PrivacyInit;
import com.tencent.abcmouse.util.TinyHotUpdate;
import com.tencent.abcmouse.util.assetbundle.ABHandler;
import com.tencent.abcmouse.websocket.TinyChannelManager;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.tiny.TinyReqListener;

import java.util.ArrayList;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonWnsUtils {

    //与wns相关的通用的工具方法. 使用方法如下:
    // CommonWnsUtils.sendWnsRequest("wns_cmd", json_request, wns_tag, callback); //调用wns请求数据
    private static final String TAG = "CommonWnsUtils";
    public static final String KEY_WNS_CODE = "wns_code";
    public static final String KEY_WNS_ERROR = "wns_error";
    public static final String KEY_BIZ_DATA = "biz_data";
    /**
     * Key of biz code.
     */
    public static final String KEY_BIZ_CODE = "biz_code";
    private static final String KEY_WNS_SUCCESS = "wns_success";


    private static ArrayList sUseWnsMasterIds;


    public static void sendWnsRequest(String cmd, String requestJson,
                                      String wnsTag, ABCWnsTransferCallback callback) {
        // The tokens come from Account at the time of sending.
        sendWnsRequestBase(cmd, requestJson, Account.plog, Account.ulog, wnsTag, callback);
    }

    public static void sendCommonWnsForCocos(String cmd, String requestJson,
                                             String plog, String ulog, final String wnsTag) {
        // The anonymous callback passes every result to window.wns.onTransferFinished on the GL
        // thread. The tag is a quoted JS string, and the result goes through toJsValue so that it
        // is spliced in as a JSON literal.
        sendWnsRequestBase(cmd, requestJson, plog, ulog, wnsTag, new ABCWnsTransferCallback() {
            @Override
            public void onTransferData(final String wnsTag, final String result, final boolean isSuccess) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxJavascriptJavaBridge.evalString(String.format("window && window.wns &&" +
                                " window.wns.onTransferFinished(%s, JSON.stringify(%s));",
                                JSONObject.quote(String.valueOf(wnsTag)), toJsValue(result)));
                        }
                    }
                );
            }
        });
    }

    private static String toJsValue(String value) {
        // A null value becomes the JS literal null.
        if (TextUtils.isEmpty(value)) {
            return String.valueOf(value);
        }
        try {
            // A JSON object or array is spliced in re-serialized. Any other text is quoted, so for
            // example abc becomes "abc" and cannot close the surrounding script.
            return new JSONObject(value).toString();
        } catch (JSONException e) {
            try {
                return new JSONArray(value).toString();
            } catch (JSONException e2) {
                return JSONObject.quote(value);
            }
        }
    }

    private static void sendWnsRequestBase(String cmd, String requestJson,
                                           String plog, String ulog,
                                           String wnsTag, ABCWnsTransferCallback callback) {
        JsonReq jsonReq = new JsonReq();
        jsonReq.json = requestJson;

        // Mutates the caller's callback before the send. An empty tag defaults to cmd.
        callback.wnsTag = TextUtils.isEmpty(wnsTag)? cmd: wnsTag;
        callback.requestJson = requestJson;
        // This is reset on every send, retries included. onTransferDataProxy uses a non-zero value
        // to enable reporting and retrying.
        callback.requestTime = System.currentTimeMillis();
        Logger.info(TAG, "[ABCNetwork>>>] send cmd=" + cmd + " wnsTag=" + callback.wnsTag);

        // A new UUID is made only for a request's first send; retries keep it. The first send
        // may be retried once (onTransferDataProxy).
        if (callback.tryCount == 0) {
            callback.firstRequest = true;
            callback.requestUUid = UUID.randomUUID().toString();
        }

        TinyChannelManager.sendDataWithFilter(cmd, wnsTag, jsonReq, callback);
    }


    /**
     * 尝试重新登录wns.
     * 回调形式: loginCallbackToJs(boolean, JSONObject, String);
     * @param callbackCmdId 回调js用的cmdId, 为空时不回调js
     * @param plog plog
     * @param ulog ulog
     */
    public static void wnsLogin(String callbackCmdId, String plog, String ulog) {
        // sucJson and errJson are built fresh for each call. errJson carries -1000 as both the wns
        // code and the biz code.
        final String cmdId = callbackCmdId;
        JSONObject sucJson = new JSONObject();
        try {
            sucJson.put(KEY_WNS_SUCCESS, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject errJson = new JSONObject();
        try {
            errJson.put(KEY_WNS_ERROR, "鉴权失败.");
            errJson.put(KEY_WNS_SUCCESS, false);
            errJson.put(KEY_WNS_CODE, -1000);
            errJson.put(KEY_BIZ_CODE, -1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A login round that answers JavaScript starts from a clear state. Calls with an empty id
        // leave the shared state of a pending round alone.
        if (!TextUtils.isEmpty(callbackCmdId)) {
            callbackNum = 0;
            sIsCallToJS = false;
        }
        if (!TextUtils.isEmpty(plog) && !TextUtils.isEmpty(ulog)) {
            tinyLogin(cmdId, plog, ulog, sucJson, errJson);
            // The push account binding starts as soon as the login request is sent, not after it
            // succeeds.
            bindAccountForTpns();
        } else {
            Logger.info(TAG, " plog or ulog is empty. ");
            if (!TextUtils.isEmpty(cmdId)) {
                // For example, callbackNum goes 0 to 1 here, and loginCallbackToJs then raises it
                // to 2, which meets its failure threshold.
                callbackNum++;
            }
            loginCallbackToJs(false, errJson, cmdId);
        }
    }

    private static void tinyLogin(final String cmdId, String plog, String ulog,
                                  final JSONObject sucJson, final JSONObject errJson) {
        // The login uses Account.masterId even though plog and ulog come from the caller.
        TinyChannelManager.login(Account.masterId, plog, ulog, new TinyReqListener() {

            @Override
            public void onMessage(long seqNo, String cmd, byte[] data, byte[] extData) {
                Logger.info(TAG, "tiny login success seqNo="
                        + seqNo + " cmd=" + cmd);
                CommonWnsUtils.loginCallbackToJs(true, sucJson, cmdId);
            }

            @Override
            public void onError(long seqNo, String cmd, int channelCode, int errorCode, String errorMsg,
                                byte[] pkgId, byte[] extData) {
                Logger.warn(TAG, "tiny login channelCode="
                        + channelCode + " errorCode=" + errorCode + " msg=" + errorMsg);
                // The channel's login is the round's only one: as for empty plog or ulog, its
                // failure is delivered at once.
                callbackNum++;
                CommonWnsUtils.loginCallbackToJs(false, errJson, cmdId);
            }

        });
    }

    /**
     * Static state shared by every login round. Only wnsLogin with a non-empty callbackCmdId
     * clears it.
     */
    private static int callbackNum = 0;
    private static boolean sIsCallToJS = false;

    private static synchronized void loginCallbackToJs(final boolean isSuccess,
                                                       final JSONObject json, String cmdId) {
        //cmdId为空时不用回调js
        if (TextUtils.isEmpty(cmdId) || sIsCallToJS) {
            return;
        }

        callbackNum++;
        // Success is delivered at once. A failure is delivered once callbackNum reaches 2.
        if (isSuccess || callbackNum >= 2)
        {
            final String cmdCall = cmdId;
            // Before JavaScript is told, the hot-update, asset-bundle and wns uid records are
            // switched to Account.masterId, and PrivacyInit.authrized() is called. This happens on
            // failure as well as on success.
            TinyHotUpdate.updateTinyFixUserId(Account.masterId);

            ABHandler.updateUserId(Account.masterId);

            PrivacyInit.authrized();

            //更新一下获取到的wnsUid
            WnsInfo.setWnsUid(Account.masterId);

            sIsCallToJS = true;
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // json is one of the prebuilt objects, and String.valueOf gives its JSON text
                    // as an object literal.
                    Cocos2dxJavascriptJavaBridge.evalString("window && window.wns.onTransferFinished("
                                        + JSONObject.quote(String.valueOf(cmdCall)) + ",JSON.stringify(" + String.valueOf(json) + "))");
                }
            });
        }
    }

    private static void bindAccountForTpns() {
        // The push binding result is only logged and does not affect the login.
        XGPushManager.bindAccount(ABCApplicationLike.getInstance().getApplication(), Account.masterId, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Logger.info(TAG, "bindAccount onSuccess" + " flag=" + flag);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Logger.warn(TAG, "bindAccount onFail" + " errCode=" + errCode + " msg=" + msg);
            }
        });
    }

}
