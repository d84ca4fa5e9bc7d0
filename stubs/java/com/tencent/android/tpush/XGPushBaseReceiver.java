// Stand-in for the TPNS push SDK's XGPushBaseReceiver. There is no push server: a message reaches
// the app's subclass as the SDK brings it, a broadcast to the receiver the manifest declares.
// ACTION_PUSH_MESSAGE (extras EXTRA_TITLE, EXTRA_CONTENT, EXTRA_CUSTOM_CONTENT) gives
// onTextMessage; ACTION_FEEDBACK with EXTRA_FEEDBACK_TYPE gives a shown or clicked notification
// (the message extras, EXTRA_MSG_ID, EXTRA_PUSH_CHANNEL, and for a click EXTRA_ACTIVITY and
// EXTRA_ACTION_TYPE) or the outcome of XGPushManager's account calls (EXTRA_ERROR_CODE, EXTRA_ACCOUNT).
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.xg.vip.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.xg.vip.action.FEEDBACK";
    public static final String EXTRA_FEEDBACK_TYPE = "feedback_type";
    public static final String EXTRA_MSG_ID = "msg_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    public static final String EXTRA_PUSH_CHANNEL = "push_channel";
    public static final String EXTRA_ACTIVITY = "activity";
    public static final String EXTRA_ACTION_TYPE = "action_type";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ACCOUNT = "account";
    public static final int FEEDBACK_SHOWED = 1;
    public static final int FEEDBACK_CLICKED = 2;
    public static final int FEEDBACK_SET_ACCOUNT = 3;
    public static final int FEEDBACK_DELETE_ACCOUNT = 4;

    @Override
    public void onReceive(Context context, Intent intent) {
        // This stub dispatches only pass-through messages, shown or clicked notifications and
        // account feedback. The TPNS SDK's receiver also delivers registration, tag and attribute
        // outcomes to the callbacks declared below, but this onReceive never calls
        // onRegisterResult, onUnregisterResult, the tag, attribute or query callbacks.
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(intent));
        } else if (ACTION_FEEDBACK.equals(intent.getAction())) {
            int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
            switch (intent.getIntExtra(EXTRA_FEEDBACK_TYPE, 0)) {
                case FEEDBACK_SHOWED:
                    onNotificationShowedResult(context, new XGPushShowedResult(intent));
                    break;
                case FEEDBACK_CLICKED:
                    onNotificationClickedResult(context, new XGPushClickedResult(intent));
                    break;
                case FEEDBACK_SET_ACCOUNT:
                    onSetAccountResult(context, errorCode, intent.getStringExtra(EXTRA_ACCOUNT));
                    break;
                case FEEDBACK_DELETE_ACCOUNT:
                    onDeleteAccountResult(context, errorCode, intent.getStringExtra(EXTRA_ACCOUNT));
                    break;
                default:
                    break;
            }
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onSetAccountResult(Context context, int errorCode, String account);

    public abstract void onDeleteAccountResult(Context context, int errorCode, String account);

    public abstract void onSetAttributeResult(Context context, int errorCode, String attribute);

    public abstract void onDeleteAttributeResult(Context context, int errorCode, String attribute);

    public abstract void onQueryTagsResult(Context context, int errorCode, String tags, String operateName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotificationClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotificationShowedResult(Context context, XGPushShowedResult message);
}
