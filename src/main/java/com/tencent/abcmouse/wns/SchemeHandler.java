/*
 * Handles a launch URI from a push or a link by reading its args and messageId query parameters.
 * When args is JSON, its push_id is reported and its callback value is sent as a wns request,
 * whose reply is only logged. In every case that is not dropped early, the args are passed to
 * window.Scheme.goScene on the GL thread. The jump is delayed 100 ms when the game is already
 * initialized, and 5 s when it is not.
 */
package com.tencent.abcmouse.wns;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.DcReportPush;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class SchemeHandler {
    private static final String TAG = "SchemeHandler";
    public static final String ARGS_PUSH_ID = "push_id";
    public static final String ARGS_CALLBACK = "callback";
    private static final String PUSH_CALLBACK_CMD = "abcmouse.goextra.pushCallback";

    /**
     * 处理scheme，scheme的key为args，messageId
     * args : push的数据
     * messageId : 通知id
     * <p>
     * 实现逻辑
     * 1. 判断是否从push唤起，如果是则上报点
     * 1.1 根据args的push_id上报
     * 2. 根据args的callback，发送到wns接口
     * 3. 跳转到指定二价
     * 3.1 如果已经完成初始化，延时100毫秒在GL线程跳转
     * 3.2 如果未完成初始化，延时5秒再跳转
     */
    public static void handleScheme(Intent intent, boolean hasInit, Uri uri) {
        // A null uri, or a uri with neither query parameter, does nothing: no report and no jump.
        if (uri == null) {
            return;
        }

        final String schemStr = uri.toString();
        final String args = uri.getQueryParameter("args");
        final String messageId = uri.getQueryParameter("messageId");
        Logger.info(TAG, " scheme: " + schemStr + " messageId=" + messageId + " args=" + args);
        if (TextUtils.isEmpty(args) && TextUtils.isEmpty(messageId)) {
            return;
        }
        Logger.debug(TAG, "scheme go scene: " + args + "  hasInit=" + hasInit);

        String pushId = null, callBack = null;
        if (!TextUtils.isEmpty(args)) {
            try {
                JSONObject jsonObject = new JSONObject(args);
                if (jsonObject != null) {
                    // optString returns an empty string for an absent key, and the isEmpty checks
                    // below treat that as absent.
                    pushId = jsonObject.optString(ARGS_PUSH_ID);
                    callBack = jsonObject.optString(ARGS_CALLBACK);
                }

                //上报push点
                if (!TextUtils.isEmpty(pushId)) {
                    // The online flag comes from the intent extra "pushonline" and defaults to
                    // false.
                    DcReportPush.updatePushState(pushId, intent.getBooleanExtra("pushonline", false));
                    DcReportPush.reportPush(false, pushId, "2");
                }

                //如果有callBack字段，走一次callback
                if (!TextUtils.isEmpty(callBack)) {
                    // The callback value is wrapped as {"data": callBack}. The new
                    // ABCWnsTransferCallback only logs the reply.
                    JSONObject callBackObj = new JSONObject();
                    callBackObj.put("data", callBack);
                    CommonWnsUtils.sendWnsRequest(PUSH_CALLBACK_CMD, callBackObj.toString(), PUSH_CALLBACK_CMD, new ABCWnsTransferCallback() {
                        @Override
                        public void onTransferData(String wnsTag, String result, boolean isSuccess) {
                            Logger.info(TAG, "reportGotPushScheme response isSuccess " + isSuccess + " " + result);
                        }
                    });
                }

            } catch (JSONException e) {
                // If args is not a JSON object, neither the report nor the callback runs, but the
                // scene jump below still happens.
                Logger.info(TAG, "jsonException=", e);
            }
        }


        //跳转二价
        final String finalMessageId = JSONObject.quote(String.valueOf(messageId));
        final String finalArgs = toJsArgs(args);
        if (hasInit) {
            // With an initialized game, the jump runs on the GL thread after 100 ms.
            Cocos2dxHelper.postGLRunnableDelay(new Runnable() {
                @Override
                public void run() {
                    Logger.info(TAG, "go scheme now.");
                    try {
                        Cocos2dxJavascriptJavaBridge.evalString("window && window.Scheme.goScene(" + finalMessageId + ",JSON.stringify(" + finalArgs + "))");
                    } catch (Exception e) {
                        Logger.error(TAG, "go scheme failed");
                    }
                }
            }, 100);
        } else {
            //延时5秒触发，预留5秒给游戏初始化
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.info(TAG, "delay to go scheme ");
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.info(TAG, "go scheme .");
                            try {
                                Cocos2dxJavascriptJavaBridge.evalString("window && window.Scheme.goScene(" + finalMessageId + ",JSON.stringify(" + finalArgs + "))");
                            } catch (Exception e) {
                                Logger.error(TAG, "go scheme failed");
                            }
                        }
                    });
                }
            }, 5000);
        }

    }

    // scheme参数来自外部，先转成JSON字面量再拼到脚本里
    private static String toJsArgs(String args) {
        // A null args becomes the JS literal null. Text that is not a JSON object, even a JSON
        // array such as [1], is passed as a quoted string, for example "[1]".
        if (TextUtils.isEmpty(args)) {
            return String.valueOf(args);
        }
        try {
            return new JSONObject(args).toString();
        } catch (JSONException e) {
            return JSONObject.quote(args);
        }
    }

}
