/*
 * Starts a WeChat OAuth login and relays its outcome to registered listeners. login checks that
 * WeChat is installed, then sends a SendAuth request with scope snsapi_userinfo and a fresh random
 * state kept in mState. The answer is not returned here; it must be fed back through the notify
 * methods, which call every registered listener. Each notify method passes type 2 to listeners
 * whatever type it is given, and updateAccessToken accepts only that type.
 */
package com.tencent.abcmouse.account.wechat;

import android.app.Activity;
import android.content.Intent;

import com.tencent.abcmouse.account.ILoginModel;
import com.tencent.abcmouse.log.Logger;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class LoginManager implements ILoginModel {
    public static final String TAG = "LoginManager";
    /**
     * Copy-on-write set: each notify loop walks a snapshot, so a listener that adds or removes
     * listeners inside its callback does not disturb the loop in progress.
     */
    public Set<OnLoginResultListener> mListeners;
    private IWXAPI mAPI;
    // The state of the last auth request, which WeChat passes back in its answer.
    String mState;

    public LoginManager(IWXAPI api) {
        this.mAPI = api;
        mListeners = new CopyOnWriteArraySet<>();
    }

    @Override
    public void addOnLoginResultListener(OnLoginResultListener listener) {
        // A listener registered twice is kept once, so it hears each event once.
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
    public void login(Activity activity, String account, String password, String from) {
    }

    @Override
    public void login(Activity activity, boolean checkLogin, String appid, String alias, String from) {
        // Without WeChat installed, the listeners get ERROR_APP_NOT_INSTALLED at once, no request
        // is sent and mState keeps its previous value.
        if (!mAPI.isWXAppInstalled()) {
            Logger.w(TAG, "WeChat is not installed.");
            notifyAuthLoginError(2, OnLoginResultListener.ERROR_APP_NOT_INSTALLED);
            return;
        }

        final SendAuth.Req req = new SendAuth.Req();
        // A new random state for each request; WxManager takes only the answer that carries it back.
        req.scope = "snsapi_userinfo";
        req.state = mState = UUID.randomUUID().toString();
        mAPI.sendReq(req);
    }

    @Override
    public void logout() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void notifyAuthLoginFinish(int type, UserLoginInfo authInfo) {
        // The type argument is ignored here and in the two methods below; listeners always receive
        // 2.
        for (OnLoginResultListener listener : mListeners) {
            if (listener != null) {
                listener.onAuthLoginFinish(2, authInfo);
            }
        }
    }

    @Override
    public void notifyAuthLoginError(int type, int errorCode) {
        for (OnLoginResultListener listener : mListeners) {
            if (listener != null) {
                listener.onAuthLoginError(2, errorCode);
            }
        }
    }

    @Override
    public void notifyAuthLoginCancel(int type) {
        for (OnLoginResultListener listener : mListeners) {
            if (listener != null) {
                listener.onAuthLoginCancel(2);
            }
        }
    }

    @Override
    public void updateAccessToken(int type, String token) {
        // Logs for any type other than 2; the token is not stored for any type.
        if (type != 2) {
            Logger.e(TAG, "updateAccessToken() : current type is illegal");
        }
    }

    private class WeChatOAuthInfo {
        public String access_token;
        public int expires_in;
        public String refresh_token;
        public String openid;
        public String scope;
        public String unionid;
    }

    private class WeChatUserInfo {
        public String openid;
        public String nickname;
        public int sex;
        public String language;
        public String city;
        public String province;
        public String country;
        public String headimgurl;
        public String unionid;
    }

}
