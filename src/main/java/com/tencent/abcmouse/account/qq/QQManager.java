/*
 * Holds one shared SDK instance and the login and share managers built on it, and exposes static
 * entry points that route to that single instance. The instance is created lazily from the global
 * context. Login, logout and the availability check go to LoginManager or to the SDK object, and
 * sharing goes to ShareManager. Activity results must be fed in through onActivityResult so that
 * both managers receive the SDK replies.
 */
package com.tencent.abcmouse.account.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.abcmouse.account.ILoginModel;
import com.tencent.abcmouse.account.IShareModel;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class QQManager {

    public static final String TAG = "QQManager";

    public static final int SHARE_TYPE_TO_QQ = 1;
    public static final int SHARE_TYPE_TO_QQZONE = 2;

    private Tencent mAuth;
    private LoginManager mLoginModel;
    private IShareModel mShareModel;

    private QQManager(Context context) {
        // The SDK gets the application context and a file provider authority built from the
        // package name, so for package a.b the authority is a.b.fileprovider; both managers share
        // this one object.
        mAuth = Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext(), context.getPackageName() + ".fileprovider");
        mLoginModel = new LoginManager(mAuth);
        mShareModel = new ShareManager(mAuth, context);
    }


    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile QQManager sInstance = null;

    public static QQManager getInstance() {
        // The first check skips the lock once the instance is built; the second check, under the
        // lock, stops two threads that both saw null from building two instances.
        if (sInstance == null) {
            synchronized (QQManager.class) {
                if (sInstance == null) {
                    sInstance = new QQManager(GlobalContext.getContext());
                }
            }
        }
        return sInstance;
    }

    public static void loginQQ(String plog, String pluginVersion) {
        // plog and pluginVersion go to login as they are, as bindQQ below does.
        QQManager.getInstance().login(Cocos2dxHelper.getActivity(), false, plog, null, pluginVersion);
    }

    public static void bindQQ(String plog, String pluginVersion) {
        // Works like loginQQ but sets the bind flag, so a successful sign-in sends the bind
        // request instead of the login request; bindId is null here as well.
        QQManager.getInstance().login(Cocos2dxHelper.getActivity(), true, plog, null, pluginVersion);
    }

    public static boolean isQQAvailable() {
        return QQManager.getInstance().isAvailable();
    }

    public static void logoutQQ() {
        QQManager.getInstance().logout();
    }

    public static void shareToQQ(Activity activity, String targetUrl, String title, String imgPath, String summary, int destType, IUiListener listener) {
        QQManager.getInstance().share(activity, targetUrl, title, imgPath, summary, destType, listener);
    }

    /**
     * Overloads without an activity use the current Cocos activity, and overloads without a
     * listener pass null on to the SDK call.
     */
    public static void shareToQQ(String targetUrl, String title, String imgPath, String summary, int destType) {
        shareToQQ(Cocos2dxHelper.getActivity(), targetUrl, title, imgPath, summary, destType, null);
    }

    public static void shareToQQ(Activity activity, String targetUrl, String title, String imgPath, String summary, int destType) {
        shareToQQ(activity, targetUrl, title, imgPath, summary, destType, null);
    }

    public static boolean shareLocalImgToQQ(String imgPath, int destType) {
        return shareLocalImgToQQ(imgPath, destType, null);
    }

    public static boolean shareLocalImgToQQ(String imgPath, int destType, IUiListener listener) {
        return QQManager.getInstance().shareLocalImg(imgPath, destType, listener);
    }

    // login
    public void login(Activity act, boolean isBind, String plog, String bindId, String pluginVersion) {
        mLoginModel.login(act, isBind, plog, bindId, pluginVersion);
    }

    /**
     * 判断QQ是否安装
     */
    public boolean isAvailable() {
        // Returns false when there is no SDK object; otherwise it asks the SDK, with the Cocos
        // context, whether QQ is installed.
        return mAuth != null && mAuth.isQQInstalled(Cocos2dxActivity.getContext());
    }

    public void logout() {
        mLoginModel.logout();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result goes to both managers: LoginManager filters by request code, while
        // ShareManager hands every result to the SDK. The cast holds because the constructor
        // always builds a ShareManager.
        mLoginModel.onActivityResult(requestCode, resultCode, data);
        ((ShareManager)mShareModel).onActivityResult(requestCode, resultCode, data);
    }

    // QQ授权登录结果回调
    public void addOnLoginResultListener(ILoginModel.OnLoginResultListener listener) {
        mLoginModel.addOnLoginResultListener(listener);
    }

    // 移除QQ授权登录结果回调
    public void removeOnLoginResultListener(ILoginModel.OnLoginResultListener listener) {
        mLoginModel.removeOnLoginResultListener(listener);
    }

    // WNS oauth 请求回调
    public void addOnAuthResultListener(ILoginModel.OnAuthResultListener listener) {
        mLoginModel.addOnAuthResultListener(listener);
    }

    public void share(Activity activity, String targetUrl, String title, String imgPath, String summary, int destType, IUiListener listener) {
        mShareModel.shareQQ(activity, targetUrl, title, imgPath, summary, destType, listener);
    }

    private boolean shareLocalImg(String imgPath, int destType, IUiListener listener) {
        return mShareModel.shareLocalImg(imgPath, destType, listener);
    }

}
