/*
 * Stand-in for Tencent, the entry of the QQ open SDK (com.tencent.tauth, not served by any
 * registry): QQ sign-in and share. The service itself is not rebuilt. Without the QQ app
 * (com.tencent.mobileqq) a login or share is answered at once with an error. With it, the request
 * goes to the QQ app for a result, and onActivityResultData answers the listener that started it
 * (and the one passed there, if another): RESULT_OK with the JSON text in the "key_response"
 * extra completes it with that JSON object, RESULT_CANCELED cancels it, anything else fails.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    private static final String ACTION_SHARE = "com.tencent.tauth.action.SHARE";
    private static final String KEY_RESPONSE = "key_response";
    private static final int REQUEST_LOGIN = 11101;
    private static final int REQUEST_SHARE_QQ = 10103;
    private static final int REQUEST_SHARE_QZONE = 10104;
    private static final int ERROR_NO_QQ = -6;
    private static final int ERROR_BAD_RESPONSE = -4;

    /** The listener of each request under way, by request code. */
    private static final Map<Integer, IUiListener> PENDING = new HashMap<>();

    private final String appId;
    private final String authority;
    private QQToken token = new QQToken();

    private Tencent(String appId, String authority) {
        this.appId = appId;
        this.authority = authority;
    }

    public static Tencent createInstance(String appId, Context context, String authority) {
        return new Tencent(appId, authority);
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public QQToken getQQToken() {
        return token;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void logout(Context context) {
        token = new QQToken();
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        start(activity, new Intent(ACTION_LOGIN).putExtra("scope", scope), REQUEST_LOGIN, listener);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        start(activity, new Intent(ACTION_SHARE).putExtras(params), REQUEST_SHARE_QQ, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        start(activity, new Intent(ACTION_SHARE).putExtras(params).putExtra("cflag", 1), REQUEST_SHARE_QZONE, listener);
    }

    /** false for a result that is not one of this SDK's requests. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        IUiListener started;
        synchronized (PENDING) {
            if (!PENDING.containsKey(requestCode)) {
                return false;
            }
            started = PENDING.remove(requestCode);
        }
        answer(started, resultCode, data);
        if (listener != started) {
            answer(listener, resultCode, data);
        }
        return true;
    }

    private void start(Activity activity, Intent intent, int requestCode, IUiListener listener) {
        if (activity == null || !isQQInstalled(activity)) {
            fail(listener, ERROR_NO_QQ, "QQ is not installed");
            return;
        }
        intent.setPackage(QQ_PACKAGE).putExtra("appid", appId).putExtra("authority", authority);
        synchronized (PENDING) {
            PENDING.put(requestCode, listener);
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            synchronized (PENDING) {
                PENDING.remove(requestCode);
            }
            fail(listener, ERROR_NO_QQ, "QQ does not take the request");
        }
    }

    private static void answer(IUiListener listener, int resultCode, Intent data) {
        if (listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            fail(listener, resultCode, "QQ failed the request");
            return;
        }
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        try {
            listener.onComplete(new JSONObject(String.valueOf(response)));
        } catch (JSONException e) {
            fail(listener, ERROR_BAD_RESPONSE, "QQ answered no JSON: " + response);
        }
    }

    private static void fail(IUiListener listener, int code, String message) {
        if (listener != null) {
            listener.onError(new UiError(code, message, null));
        }
    }
}
