// Stand-in for the TPNS push SDK's XGPushManager. There is no push server: the account bound to
// this device is kept in the app's preferences, the callback hears the outcome on the main thread,
// and the app's push receiver gets the same outcome as a feedback broadcast, as from the SDK.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class XGPushManager {
    public static final int ERROR_ACCOUNT_EMPTY = 10001;
    public static final int ERROR_ACCOUNT_NOT_BOUND = 10002;
    private static final String PREFS = "tpns_stand_in";
    private static final String KEY_ACCOUNT = "account";

    public static void bindAccount(Context context, String account, XGIOperateCallback callback) {
        int errorCode = 0;
        if (TextUtils.isEmpty(account)) {
            errorCode = ERROR_ACCOUNT_EMPTY;
        } else {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ACCOUNT, account).apply();
        }
        finish(context, XGPushBaseReceiver.FEEDBACK_SET_ACCOUNT, account, errorCode, callback);
    }

    public static void delAccount(Context context, String account, XGIOperateCallback callback) {
        int errorCode = 0;
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (TextUtils.isEmpty(account)) {
            errorCode = ERROR_ACCOUNT_EMPTY;
        } else if (!account.equals(prefs.getString(KEY_ACCOUNT, null))) {
            errorCode = ERROR_ACCOUNT_NOT_BOUND;
        } else {
            prefs.edit().remove(KEY_ACCOUNT).apply();
        }
        finish(context, XGPushBaseReceiver.FEEDBACK_DELETE_ACCOUNT, account, errorCode, callback);
    }

    private static void finish(Context context, int feedbackType, final String account, final int errorCode,
                               final XGIOperateCallback callback) {
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK)
                .setPackage(context.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_FEEDBACK_TYPE, feedbackType)
                .putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, errorCode)
                .putExtra(XGPushBaseReceiver.EXTRA_ACCOUNT, account));
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (errorCode == 0) {
                    callback.onSuccess(account, 0);
                } else {
                    callback.onFail(account, errorCode,
                            errorCode == ERROR_ACCOUNT_EMPTY ? "account is empty" : "account is not bound");
                }
            }
        });
    }
}
