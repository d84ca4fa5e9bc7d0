package com.tencent.abcmouse.tpush;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.widget.LogUploaderUtils;
import com.tencent.abcmouse.wns.SchemeHandler;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push回调
 */

public class TPNSMessageReceiver extends XGPushBaseReceiver {

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        Logger.info("TPNSMessageReceiver", "onTextMessage 收到透传消息 " + message.toString());

        String customContent = message.getCustomContent();
        // Pass-through messages are always treated as online. The message content itself is tried
        // as a scheme URL before the custom content is parsed.
        handleSchemeUrl(true, message.getContent());
        handleJsonPayload(true, customContent);
    }

    @Override
    public void onNotificationClickedResult(Context context, XGPushClickedResult message) {
        if (context == null || message == null) {
            Logger.info("TPNSMessageReceiver", "onNotificationClickedResult return ");
            return;
        }
        // Only channel values 0 and 100 count as online. Any other channel makes a requested log
        // upload wait five seconds instead of starting at once.
        boolean isPushOnline = (message.getPushChannel() == 0) || (message.getPushChannel() == 100);
        Logger.info("TPNSMessageReceiver", "onNotificationClickedResult 处理通知栏消息 " + message.toString());

        // The clicked result's activity name is reused as the scheme URL. openScheme ignores it
        // unless it has the goscene prefix.
        handleSchemeUrl(isPushOnline, message.getActivityName());
        // Custom content is only parsed when the action type is 0. Clicks with other action types
        // can still open the activity-name scheme above.
        if (message.getActionType() == 0) {
            handleJsonPayload(isPushOnline, message.getCustomContent());
        }
    }

    @Override
    public void onNotificationShowedResult(Context context, XGPushShowedResult message) {
        if (context == null || message == null) {
            return;
        }
        Logger.info("TPNSMessageReceiver", "onNotificationShowedResult 收到通知栏消息 ， " + message.toString() + ", PushChannel:" + message.getPushChannel());
    }

    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
        if (context == null || message == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "注册成功1. token：" + message.getToken();
        } else {
            // The failure text concatenates the whole result object's string form ahead of the
            // error code.
            text = message + "注册失败，错误码：" + errorCode;
        }
        Logger.info("TPNSMessageReceiver", "onRegisterResult " + text);
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        //errorCode == 0为成功，其他为失败
        if (context == null) {
            return;
        }
        Logger.info("TPNSMessageReceiver", "onUnregisterResult " + ((errorCode == 0) ? "反注册成功" : "反注册失败" + errorCode));
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        //errorCode == 0为成功，其他为失败
        if (context == null) {
            return;
        }
        Logger.info("TPNSMessageReceiver", "onSetTagResult " + ((errorCode == 0) ? "\"" + tagName + "\"设置成功" : "\"" + tagName + "\"设置失败,错误码：" + errorCode));
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        //errorCode == 0为成功，其他为失败
        if (context == null) {
            return;
        }
        Logger.info("TPNSMessageReceiver", "onDeleteTagResult " + ((errorCode == 0) ? "\"" + tagName + "\"删除成功" : "\"" + tagName + "\"删除失败,错误码：" + errorCode));
    }

    @Override
    public void onSetAccountResult(Context context, int i, String s) {
        Logger.info("TPNSMessageReceiver", "onSetAccountResult errorCode=" + i + " account=" + s);
    }

    @Override
    public void onDeleteAccountResult(Context context, int i, String s) {
        Logger.info("TPNSMessageReceiver", "onDeleteAccountResult errorCode=" + i + " account=" + s);
    }

    @Override
    public void onSetAttributeResult(Context context, int i, String s) {
        Logger.info("TPNSMessageReceiver", "onSetAttributeResult i=" + i + " s=" + s);
    }

    @Override
    public void onQueryTagsResult(Context context, int i, String s, String s1) {
        Logger.info("TPNSMessageReceiver", "onQueryTagsResult i=" + i + " s=" + s + "s1=" + s1);
    }

    @Override
    public void onDeleteAttributeResult(Context context, int i, String s) {
        Logger.info("TPNSMessageReceiver", "onDeleteAttributeResult i=" + i + " s=" + s);
    }

    private void handleSchemeUrl(boolean isPushOnline, String schemeUrl) {
        //通过activity属性跳转url
        if (!TextUtils.isEmpty(schemeUrl)) {
            openScheme(schemeUrl, isPushOnline);
        }
    }

    /**
     * Parses custom content and acts on three optional keys in order: schema, get_log, then
     * log_config. A JSONException from the outer text or from the nested get_log value is printed
     * and stops the rest. For example, if get_log is not valid JSON, the schema has already been
     * opened but log_config is never applied.
     */
    private void handleJsonPayload(boolean isPushOnline, String jsonText) {

        //取自定义内容
        if (!TextUtils.isEmpty(jsonText)) {
            try {
                JSONObject jObject = new JSONObject(jsonText);//自定义内容为json
                //schema url
                String schemaUrl = !jObject.isNull("schema") ? jObject.getString("schema") : null;
                //cloud value
                String cloudValue = !jObject.isNull("get_log") ? jObject.getString("get_log") : null;

                String logConfig = !jObject.isNull("log_config") ? jObject.getString("log_config") : null;

                if (!TextUtils.isEmpty(schemaUrl)) {
                    openScheme(schemaUrl, isPushOnline);
                }
                // This is logged even when the schema is an empty string, which the check above
                // skips.
                if (schemaUrl != null) {
                    Logger.info("TPNSMessageReceiver", "schema :" + schemaUrl);
                }

                if(!TextUtils.isEmpty(cloudValue)){
                    JSONObject cloudJson = new JSONObject(cloudValue);
                    // optInt gives 0 when "hours" is missing or not a number, and that 0 is still
                    // passed to uploadLog.
                    final int hours = cloudJson.optInt("hours");
                    if(isPushOnline){
                        LogUploaderUtils.uploadLog(Account.masterId, hours);
                    }else{
                        // new Handler() binds to the calling thread's Looper, so the delayed
                        // upload runs on that same thread after 5000 ms.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LogUploaderUtils.uploadLog(Account.masterId, hours);
                            }
                        }, 5000);
                    }
                }
                if (cloudValue != null) {
                    Logger.info("TPNSMessageReceiver", "getLog :" + cloudValue);
                }

                if (!TextUtils.isEmpty(logConfig)){
                    com.tencent.tinylogsdk.TinylogSdk.updateConfig(logConfig);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The push-online flag goes both into the intent as the "pushonline" extra and directly into
     * handleScheme.
     */
    private void openScheme(String schemeUrl, boolean isPushOnline) {
        if (!TextUtils.isEmpty(schemeUrl) && schemeUrl.startsWith("abcmouse://goscene")) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(schemeUrl));
            intent.putExtra("pushonline", isPushOnline);
            SchemeHandler.handleScheme(intent, isPushOnline, intent.getData());
        }
    }
}
