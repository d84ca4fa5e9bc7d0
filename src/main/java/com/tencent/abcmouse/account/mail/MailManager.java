/*
 * Lazily created, process-wide entry point for mail account login that forwards each call to a
 * LoginManager and keeps a ShareManager alongside it. loginMail is the static entry point and
 * takes the current Cocos2dx activity. The instance methods pass login, logout, activity results
 * and listener registration straight to the login model, so listeners added here are the same ones
 * that LoginManager notifies.
 */
package com.tencent.abcmouse.account.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.abcmouse.account.ILoginModel;
import com.tencent.abcmouse.account.IShareModel;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.GlobalContext;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MailManager {

    public static final String TAG = "MailManager";
    /**
     * volatile makes the instance written inside the synchronized block visible to another
     * thread's unsynchronized first check in getInstance.
     */
    private static volatile MailManager sInstance;
    private ILoginModel mLoginModel;
    private IShareModel mShareModel;


    public static MailManager getInstance(){
        if (sInstance == null) {
            synchronized (MailManager.class) {
                if (sInstance == null) {
                    sInstance = new MailManager(GlobalContext.getContext());
                }
            }
        }
        return sInstance;
    }


    public static void loginMail(String account, String pwd, String source)
    {
        getInstance().login(Cocos2dxHelper.getActivity(), account, pwd, source);
    }


    /**
     * Both models are created only once here, so listener registrations persist for as long as the
     * singleton exists.
     */
    private MailManager(Context context) {

        mLoginModel = new LoginManager();
        mShareModel = new ShareManager();
    }


    public void login(Activity activity, String account, String pwd, String source) {
        Logger.info(TAG, "login() : mail = " + account);
        mLoginModel.login(activity, account, pwd, source);
    }


    public void logout() {
        mLoginModel.logout();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLoginModel.onActivityResult(requestCode, resultCode, data);
    }


    public void addOnLoginResultListener(ILoginModel.OnLoginResultListener listener) {
        mLoginModel.addOnLoginResultListener(listener);
    }


    public void removeOnLoginResultListener(ILoginModel.OnLoginResultListener listener) {
        mLoginModel.removeOnLoginResultListener(listener);
    }



}
