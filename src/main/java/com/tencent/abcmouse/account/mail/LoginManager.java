/*
 * Implements the account/password login path of ILoginModel. It hashes the password with MD5,
 * packs the credentials into a JSON login request, and sends that request over WNS through
 * CommonWnsUtils together with the current Account.plog and Account.ulog. It also keeps a set of
 * result listeners that the notify methods fan out to. The in-app login, logout, activity-result
 * and token-update methods have empty bodies, and MailManager creates and drives this class.
 */
package com.tencent.abcmouse.account.mail;

import NS_ABCMOUSE_PROTOCOL.JsonReq;

import android.app.Activity;
import android.content.Intent;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.account.ILoginModel;
import com.tencent.abcmouse.util.MD5;
import com.tencent.abcmouse.wns.CommonWnsUtils;
import com.tencent.abcmouse.wns.WnsCmd;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager implements ILoginModel {

    public static final String TAG = "LoginManager";
    /**
     * CopyOnWriteArraySet lets the notify loops iterate while listeners are added or removed
     * without ConcurrentModificationException, and it holds each listener at most once.
     */
    public Set<ILoginModel.OnLoginResultListener> mListeners=new CopyOnWriteArraySet<>();

    @Override
    public void login(Activity activity, boolean isFromInternal, String gender, String resisterSource, String info) {

    }

    @Override
    public void login(Activity activity, String account, String pwd, String source) {
        // The request body holds fast 0, login_type old, the account, and the MD5.md5FromString
        // digest of the password under pwd; the plain password itself is never sent. If building
        // the JSON throws, the exception is caught and printed before the send is reached, so
        // nothing is sent and the caller gets no error.
        try {
            JsonReq jsonReq = new JsonReq();
            JSONObject login = new JSONObject();
            login.put("fast", 0);
            login.put("login_type", "old");
            login.put("account", account);
            String pwdMd5 = MD5.md5FromString(pwd);
            login.put("pwd", pwdMd5);
            jsonReq.json = login.toString();
            CommonWnsUtils.sendCommonWnsForCocos(WnsCmd.CMD_LOGIN, login.toString(), Account.plog, Account.ulog, WnsCmd.CMD_LOGIN);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logout() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Every listener receives login type 3 whatever loginType was passed; the error and cancel
     * notifications below do the same.
     */
    @Override
    public void notifyAuthLoginFinish(int loginType, UserLoginInfo info) {

        for (OnLoginResultListener listener : mListeners) {
            if (null != listener) {
                listener.onAuthLoginFinish(3, info);
            }
        }
    }

    @Override
    public void notifyAuthLoginError(int loginType, int errorCode) {
        for (OnLoginResultListener listener : mListeners) {
            if (null != listener) {
                listener.onAuthLoginError(3, errorCode);
            }
        }
    }

    @Override
    public void notifyAuthLoginCancel(int loginType) {
        for (OnLoginResultListener listener : mListeners) {
            if (null != listener) {
                listener.onAuthLoginCancel(3);
            }
        }
    }

    @Override
    public void updateAccessToken(int loginType, String accessToken) {


    }

    /**
     * Adding a listener twice keeps a single entry, and removing a listener that was never added
     * changes nothing.
     */
    @Override
    public void addOnLoginResultListener(OnLoginResultListener listener) {
        if (null != mListeners &&
                !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeOnLoginResultListener(OnLoginResultListener listener) {
        if (null != mListeners &&
                mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }
}
