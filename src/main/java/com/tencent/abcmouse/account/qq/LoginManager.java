/*
 * Runs QQ sign-in through the SDK object passed in at construction and turns the result into app
 * state and server requests. login records the bind flag, bindId and plog and sets the call type,
 * then the SDK answers through onActivityResult into onComplete on this same object. onComplete
 * parses the reply with QQLoginParser, stores the token on the SDK object and in Account, and
 * tells the login listeners. It then sends either a bind request or an oauth login request over
 * WNS. Each server reply goes to the auth listeners and then, on the Cocos GL thread, to the
 * JavaScript side.
 */
package com.tencent.abcmouse.account.qq;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.account.ILoginModel;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;
import com.tencent.abcmouse.wns.WnsCmd;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager implements ILoginModel, IUiListener {

    public final static String TAG = "LoginManager";
    private Tencent mAuth;
    private String plog;
    /**
     * Sent as bind_id in the login request, and only when it is not empty; it keeps the value from
     * the last login call.
     */
    private String bindId;
    /**
     * Call type checked by onComplete: login sets it to 1, and only replies that arrive while it
     * is 1 are parsed.
     */
    private int mType;
    /**
     * Read by onComplete to choose the bind request over the login request; it keeps the value
     * from the last login call.
     */
    private boolean isBind;
    /**
     * Listeners told of the SDK sign-in outcome; the copy-on-write set lets the notify loops
     * iterate a snapshot while listeners are added or removed.
     */
    public Set<OnLoginResultListener> mListeners;
    /**
     * Listeners given each parsed WNS server reply after a bind or login request.
     */
    public final CopyOnWriteArraySet<OnAuthResultListener> mAuthListeners = new CopyOnWriteArraySet<>();

    public LoginManager(Tencent auth) {
        this.mAuth = auth;
        this.mListeners = new CopyOnWriteArraySet<>();
    }

    @Override
    public void login(Activity act, String scope, String appId, String pluginVersion) {

    }

    @Override
    public void login(Activity act, boolean isBind, String plog, String bindId, String pluginVersion) {
        Logger.info(TAG, "login() : mAuth.isSessionValid() = " + this.mAuth.isSessionValid());

        // These fields must be set before mAuth.login, because onComplete reads them when the SDK
        // reply comes back; a second login before the first answers overwrites them.
        mType = 1;
        this.isBind = isBind;
        this.bindId = bindId;
        this.plog = plog;
        // Asks for the get_simple_userinfo scope and registers this object as the listener, so the
        // reply lands in onComplete, onError or onCancel below.
        mAuth.login(act, "get_simple_userinfo", this);
    }

    @Override
    public void logout() {
        mAuth.logout(GlobalContext.getContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these two request codes are handed to the SDK, and any other result is ignored
        // here; QQManager passes every activity result through this method.
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
        }
    }

    /**
     * 通知外部模块，调用QQ授权登录成功
     *
     * @param info 登录信息
     */
    @Override
    public void notifyAuthLoginFinish(int type, UserLoginInfo info) {
        // The loop runs over a snapshot of the set, so a listener removed during the loop may
        // still get this call once; null entries are skipped.
        for (OnLoginResultListener listener : mListeners) {
            if (listener != null) {
                listener.onAuthLoginFinish(2, info);
            }
        }
    }

    /**
     * 通知外部模块，调用QQ授权登录出现错误
     *
     * @param errorCode 错误码
     */
    @Override
    public void notifyAuthLoginError(int type, int errorCode) {
        for (OnLoginResultListener listener : mListeners) {
            if (listener != null) {
                listener.onAuthLoginError(2, errorCode);
            }
        }
    }

    /**
     * 通知外部模块，调用QQ授权登录取消
     */
    @Override
    public void notifyAuthLoginCancel(int type) {
        for (OnLoginResultListener listener : mListeners) {
            if (listener != null) {
                listener.onAuthLoginCancel(2);
            }
        }
    }

    @Override
    public void updateAccessToken(int type, String refreshToken) {

    }

    /**
     * 监听QQ登录回调
     */
    @Override
    public void addOnLoginResultListener(OnLoginResultListener listener) {
        // The contains check keeps one entry per listener, so a listener added twice needs only
        // one remove.
        if (mListeners != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeOnLoginResultListener(OnLoginResultListener listener) {
        if (mListeners != null && mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void onComplete(Object response) {
        Logger.info(TAG, "onComplete() response:" + response + ",    mType = " + mType);
        if (mType == 1) {
            UserLoginInfo info = null;
            if (null == response) {
                Logger.info(TAG, "response == null.");
                info = null;
            } else {
                info = new QQLoginParser().parse((JSONObject) response);
            }

            // A null info, which comes from a null reply, ends the call with only a log line; no
            // listener hears of it.
            if (null == info) {
                Logger.info(TAG, "onComplete() info == null.");
            } else {
                if (info.getResultCode() == UserLoginInfo.USER_LOGIN_SUCCESS) {
                    Logger.info(TAG, "info.resultCode == UserLoginInfo.USER_LOGIN_SUCCESS.");
                    // The token and openId go onto the SDK object, and then listeners are told,
                    // all before the server request below is sent, so listeners learn of the SDK
                    // sign-in and not of the server result.
                    saveQQLoginInfo(info.getOpenId(), info.getAccessToken(), info.getExpires());

                    notifyAuthLoginFinish(1, info);

                    // Payment fields are copied into static Account fields; the bind request below
                    // also reads Account.masterId.
                    try {
                        Account.payToken = info.getPayToken();
                        Account.pfKey = info.getPfKey();
                        Account.openId = info.getOpenId();
                        Account.pf = info.getPf();
                    } catch (Exception e) {
                        Logger.error(TAG, "", e);
                    }
                    if (isBind) { //绑定
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("login_type", "qq");
                            obj.put("openid", info.getOpenId());
                            obj.put("access_token", info.getAccessToken());
                            // expires arrives in seconds from now and is sent as an absolute time
                            // in milliseconds. For expires 7776000 and a clock at 1,000,000 ms the
                            // value is 7,776,000,000 + 1,000,000 = 7,777,000,000. An empty
                            // expires, which parse gives when the field is missing, makes
                            // parseLong throw, and the catch below drops the request.
                            long expireTime = Long.parseLong(info.getExpires()) * 1000 + System.currentTimeMillis();
                            obj.put("expires_in", String.valueOf(expireTime));
                            obj.put("pf", info.getPf());
                            obj.put("pfkey", info.getPfKey());
                            obj.put("paytoken", info.getPayToken());
                            obj.put("master_id", Account.masterId);

                            // The command and the tag are both abcmouse.account.bindoauth; the
                            // callback gets the tag back as wnsTag and passes it on to JavaScript.
                            CommonWnsUtils.sendWnsRequest("abcmouse.account.bindoauth", obj.toString(), "abcmouse.account.bindoauth", new ABCWnsTransferCallback() {
                                @Override
                                public void onTransferData(final String wnsTag, final String json, boolean isSuccess) {
                                    try {
                                        // A reply that is not valid JSON skips the auth listeners
                                        // but still reaches JavaScript below.
                                        JSONObject jsonObject = new JSONObject(json);
                                        notifyAuthResult(jsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The script is queued onto the Cocos GL thread rather than
                                    // run on the callback's thread; the raw reply is embedded
                                    // through jsonArgument.
                                    org.cocos2dx.lib.Cocos2dxHelper.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Cocos2dxJavascriptJavaBridge.evalString(String.format("window && window.wns && window.wns.onTransferFinished('%s', JSON.stringify(%s));", wnsTag, jsonArgument(json)));
                                        }
                                    });
                                }
                            });
                        } catch (NumberFormatException | JSONException e) {
                            // Only a stack trace is printed here: no listener and no JavaScript
                            // handler hears that the request was not sent.
                            e.printStackTrace();
                        }
                    } else {

                        try {
                            JSONObject obj = new JSONObject();
                            // fast 0 and newlogin 1 are fixed in every login request; bind_id is
                            // added only when login was given a non-empty bindId.
                            obj.put("fast", 0);
                            obj.put("login_type", "qq");
                            obj.put("openid", info.getOpenId());
                            obj.put("access_token", info.getAccessToken());
                            long expireTime = Long.parseLong(info.getExpires()) * 1000 + System.currentTimeMillis();
                            obj.put("expires_in", String.valueOf(expireTime));
                            obj.put("pf", info.getPf());
                            obj.put("pfkey", info.getPfKey());
                            obj.put("paytoken", info.getPayToken());
                            obj.put("newlogin", 1);
                            if (!TextUtils.isEmpty(bindId)) {
                                obj.put("bind_id", bindId);
                            }
                            // The reply is handled the same way as in the bind branch: first the
                            // auth listeners, then the JavaScript wns.onTransferFinished handler
                            // on the GL thread.
                            CommonWnsUtils.sendWnsRequest(WnsCmd.CMD_OAUTH_LOGIN, obj.toString(), WnsCmd.CMD_OAUTH_LOGIN, new ABCWnsTransferCallback() {
                                @Override
                                public void onTransferData(final String wnsTag, final String json, boolean isSuccess) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(json);
                                        notifyAuthResult(jsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    org.cocos2dx.lib.Cocos2dxHelper.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Cocos2dxJavascriptJavaBridge.evalString(String.format("window && window.wns && window.wns.onTransferFinished('%s', JSON.stringify(%s));", wnsTag, jsonArgument(json)));
                                        }
                                    });
                                }
                            });
                        } catch (NumberFormatException | JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (info.getResultCode() == UserLoginInfo.USER_AUTHORIZATION_FAILED_APP_ID) {
                    Logger.info(TAG, "info.resultCode == UserLoginInfo.USER_AUTHORIZATION_FAILED_APP_ID.");
                    // Each non-success code is passed to the error listeners unchanged; these
                    // branches differ only in their log line.
                    notifyAuthLoginError(1, info.getResultCode());
                } else if (info.getResultCode() == UserLoginInfo.USER_AUTHORIZATION_FAILED_OPEN_ID) {
                    Logger.info(TAG, "info.resultCode == UserLoginInfo.USER_AUTHORIZATION_FAILED_OPEN_ID.");
                    notifyAuthLoginError(1, info.getResultCode());
                } else if (info.getResultCode() == UserLoginInfo.USER_LOGIN_PERMISSION_DENIED) {
                    // 获取用户信息api接口没有权限。
                    Logger.info(TAG, "info.resultCode == UserLoginInfo.USER_LOGIN_PERMISSION_DENIED.");
                    notifyAuthLoginError(1, info.getResultCode());
                } else {
                    Logger.info(TAG, "info.resultCode == UserLoginInfo.USER_LOGIN_UNKNOWN.");
                    notifyAuthLoginError(1, info.getResultCode());
                }
            }
        }
    }

    @Override
    public void onError(UiError e) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onWarning(int i) {

    }

    // 保存QQ
    private void saveQQLoginInfo(String openId, String access_token, String expires) {

        // With no SDK object nothing is stored, but onComplete still goes on to notify listeners
        // and send requests.
        if (mAuth == null) {
            Logger.info(TAG, "saveQQLoginInfo() mAuth == null.");
        } else {
            // 设置登录成功的id
            mAuth.setOpenId(openId);

            // A NumberFormatException from setAccessToken is logged and swallowed, and the openId
            // already set on mAuth stays.
            try {
                // 保存登录信息
                mAuth.setAccessToken(access_token, expires);
            } catch (NumberFormatException e) {
                Logger.warn(TAG, "saveQQLoginInfo() : " + Log.getStackTraceString(e));
            }
        }

    }

    private void getUserInfo() {

        UserInfo userInfo = new UserInfo(GlobalContext.getContext(), mAuth.getQQToken());

        mType = 2;
        userInfo.getUserInfo(this);
    }

    public void addOnAuthResultListener(OnAuthResultListener listener) {
        // The contains check keeps one entry per listener.
        if (mAuthListeners != null && !mAuthListeners.contains(listener)) {
            mAuthListeners.add(listener);
        }
    }

    /**
     * Builds a JavaScript expression from a raw reply. null becomes the literal null. Any other
     * text is quoted by JSONObject.quote and parsed back, so {"a":1} becomes
     * JSON.parse("{\"a\":1}"), which the caller's script then passes to JSON.stringify.
     */
    private static String jsonArgument(String json) {
        return json == null ? "null" : "JSON.parse(" + JSONObject.quote(json) + ")";
    }

    private void notifyAuthResult(JSONObject result) {
        // Every parsed server reply goes to each auth listener in the set; null entries are
        // skipped.
        for (OnAuthResultListener listener : mAuthListeners) {
            if (listener != null) {
                listener.onAuthResult(result);
            }
        }
    }

    /**
     * 封装解析信息
     *
     */
    private static class QQLoginParser {

        /**
         * Response keys for the platform key and the pay token; the other keys are written inline
         * in parse.
         */
        public static final String PARAM_PLATFORM_KEY_ID = "pfkey";
        public static final String PARAM_PLATFORM_PAY_TOKEN = "pay_token";

        /**
         * Returns null only for a null response. Otherwise it returns a UserLoginInfo whose token
         * fields are filled only when ret equals USER_LOGIN_SUCCESS.
         */
        public UserLoginInfo parse(JSONObject response) {

            UserLoginInfo info = null;
            if (null == response) {
                Logger.info(TAG, "parse() response == null.");
            } else {
                info = new UserLoginInfo();

                try {
                    // If ret is missing or is not an int, the exception is printed and the result
                    // code keeps whatever value a new UserLoginInfo starts with.
                    info.setResultCode(response.getInt("ret"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (info.getResultCode() == UserLoginInfo.USER_LOGIN_SUCCESS) {
                    // Missing keys become empty strings, never null; an empty expires later makes
                    // onComplete drop the server request.
                    info.setAccessToken(response.optString("access_token", ""));
                    info.setExpires(response.optString("expires_in", ""));
                    info.setOpenId(response.optString("openid", ""));
                    info.setPf(response.optString("pf", ""));
                    info.setPfKey(response.optString(PARAM_PLATFORM_KEY_ID, ""));
                    info.setPayToken(response.optString(PARAM_PLATFORM_PAY_TOKEN, ""));
                    // The timestamp is the parse time in milliseconds.
                    info.setTimestamp(System.currentTimeMillis());
                }

                Logger.info(TAG, "parse() info : " + info);
            }

            return info;
        }
    }
}
