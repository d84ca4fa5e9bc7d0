/*
 * Connects the app to the WeChat open SDK: phone-app login, QR-code login, binding, sharing and
 * opening mini programs. The static entry points get the lazily created singleton. It sends
 * phone-app login to a LoginManager and all sharing to a ShareManager, and both use the one IWXAPI
 * registered in the constructor. QR-code login goes through IDiffDevOAuth, with this object as its
 * OAuthListener. Both login routes end in startLoginOrBind, which reads the isBind and bindId
 * fields set by the latest login call, so each login call has to come before the callback it
 * expects. Results reach the script layer as JavaScript run on the GL thread, mostly as
 * window.GlobalEventCenter events.
 */
package com.tencent.abcmouse.account.wechat;

import NS_ABCMOUSE_PROTOCOL.JsonReq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.account.ILoginModel;
import com.tencent.abcmouse.account.IShareModel;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.permission.PermissionHelper;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.MD5;
import com.tencent.abcmouse.util.SHA1Utils;
import com.tencent.abcmouse.util.TaskPool;
import com.tencent.abcmouse.util.ToastUtils;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;
import com.tencent.abcmouse.wns.WnsCmd;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OAuthListener methods at the end of the class receive the callbacks of the QR-code auth
 * started in loginViaQRCode: image received, code scanned, and finished.
 */
public class WxManager implements OAuthListener {
    /**
     * These names are the first argument of GlobalEventCenter.emit. The two NativeWxOAuth events
     * come from onResp; the QRCode events come from the OAuthListener callbacks.
     */
    public static final String EVENT_NATIVE_WX_OAUTH_CANCELED = "NativeWxOAuthCanceled";
    public static final String EVENT_NATIVE_WX_OAUTH_FAILED = "NativeWxOAuthFailed";
    public static final String EVENT_QRCODE_LOGIN_CANCELED = "QRCodeLoginCanceled";
    public static final String EVENT_QRCODE_LOGIN_FAILED = "QRCodeLoginFailed";
    public static final String EVENT_QRCODE_LOGIN_SUCCESS = "QRCodeLoginSuccess";
    public static final String EVENT_QRCODE_RECEIVED = "QRCodeReceived";
    public static final String EVENT_QRCODE_SCANNED = "QRCodeScanned";

    public static final String TAG = "WxManager";

    private static final int RETURN_MSG_TYPE_LOGIN = 1; //用户换取access_token的code返回
    private static final int RETURN_MSG_TYPE_SHARE = 2; //微信分享的code返回

    /**
     * These scene values are passed unchanged as the type argument of the share methods;
     * ShareManager turns them into a WeChat scene.
     */
    public static final int SHARE_TYPE_SCENE_TIMELINE = 1;//分享到朋友圈
    public static final int SHARE_TYPE_SCENE_SESSION = 2;//分享会话

    /**
     * 小程序正式版
     */
    public static final String XCX_ENV_ONLINE = "Online";
    /**
     * 小程序体验版
     */
    public static final String XCX_ENV_PREVIEW = "Exp";
    /**
     * 小程序开发版
     */
    public static final String XCX_ENV_TEST = "Test";
    /**
     * 当前的Manager
     */
    private static volatile WxManager sInstance;

    // 微信Auth2.0接口
    private IWXAPI mAPI;
    /**
     * Created on the first QR-code login and reused after that; each later loginViaQRCode call
     * stops the pending auth before starting a new one.
     */
    private IDiffDevOAuth mOAuth;
    //微信登录模块
    private ILoginModel mLoginModel;
    //微信分享模块
    private IShareModel mShareModel;
    //是否是绑定流程
    private boolean isBind;
    /**
     * Overwritten by every login and loginViaQRCode call; startLoginOrBind reads bindId and sends
     * it only in the login branch, and only when it is non-empty.
     */
    private String bindId;
    private String sessionId;
    private String plog;

    /**
     * A single slot rather than a list. Only the bind branch of startLoginOrBind calls it, with
     * the parsed server reply.
     */
    private ILoginModel.OnAuthResultListener mOnAuthResultListener;

    /**
     * Double-checked locking. The volatile field lets a thread that skips the lock still see a
     * fully built instance, and the second null check stops two threads that both saw null from
     * building two instances.
     */
    public static WxManager getInstance() {
        if (sInstance == null) {
            synchronized (WxManager.class) {
                if (sInstance == null) {
                    sInstance = new WxManager(GlobalContext.getContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Phone-app login with isBind false and no bind id; the activity is whichever one
     * Cocos2dxHelper currently reports.
     */
    public static void loginWx(final String plog, String sessionId){
        WxManager.getInstance().login(Cocos2dxHelper.getActivity(), false, plog, null, sessionId);
    }

    public static void logoutWx(){
        WxManager.getInstance().logout();
    }

    /**
     * Both QR-code entry points pass a null bind id. They differ only in the isBind flag, which
     * later sends the auth code to either the login request or the bind request.
     */
    public static boolean loginViaWxQRCode(String sdkTicket, String extra, String sessionId) {
        return WxManager.getInstance().loginViaQRCode(sdkTicket, false, null, null, sessionId);
    }

    public static boolean bindViaWxQRCode(String sdkTicket, String plog, String sessionId) {
        return WxManager.getInstance().loginViaQRCode(sdkTicket, true, plog, null, sessionId);
    }

    /**
     * Builds the string to sign with keys in alphabetical order, then takes its SHA1. Example:
     * "appid=A&noncestr=N&sdk_ticket=T&timestamp=123". Returns "" if hashing throws, and that
     * empty value is still passed to auth.
     */
    private static String genSignature(String appId, String nonceStr, String sdkTicket, String timestamp) {
        StringBuilder builder = new StringBuilder();
        builder.append("appid=").append(appId).append("&");
        builder.append("noncestr=").append(nonceStr).append("&");
        builder.append("sdk_ticket=").append(sdkTicket).append("&");
        builder.append("timestamp=").append(timestamp);

        String sha1Str = "";
        try {
            sha1Str = SHA1Utils.getSHA1FromString(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sha1Str;
    }

    /**
     * MD5 of the app id, a random number from 0 to 9999 seeded with the clock, and the clock in
     * milliseconds. For a random value of 42 and a clock of 1000 ms, the hashed text is the app id
     * followed by "421000".
     */
    private static String genNonceStr() {
        return MD5.getMessageDigest(("YOUR_WX_APP_ID" + new Random(System.currentTimeMillis()).nextInt(10000) + System.currentTimeMillis()).getBytes());
    }

    /**
     * Milliseconds as a decimal string. loginViaQRCode creates it once and puts the same value
     * into both the signature and the auth call, so the two always agree.
     */
    private static String genTimestamp() {
        return "" + System.currentTimeMillis();
    }

    public static boolean isWxAvailable() {
        return WxManager.getInstance().isAvailable();
    }

    public static boolean isPad() {

        Context context = AppActivity.getContext();

        boolean isPad = false;
        boolean isLargePad = false;
        // The xlarge and the large size bucket both count as a pad. Normal and small screens do not.
        isLargePad = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        isPad = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

        return isLargePad || isPad;
    }

    /**
     * Same as loginWx, but with isBind true, so the code WeChat returns is sent to the bind
     * request instead of the login request.
     */
    public static void bindWx(String plog, String sessionId){
        getInstance().login(Cocos2dxHelper.getActivity(), true, plog, null,  sessionId);
    }

    public static void shareTextToWx(String text, int type) {
        getInstance().shareText(text, type, null);
    }

    public static void shareImgToWx(int res, int type, IUiListener listener) {
        getInstance().shareImg(res, type, listener);
    }

    /**
     * The overloads without a listener pass null; every share wrapper ends in the private method
     * of the same kind, which forwards to mShareModel.
     */
    public static boolean shareLocalImgToWx(String path, int type) {
        return shareLocalImgToWx(path, type, null);
    }

    public static boolean shareLocalImgToWx(String path, int type, IUiListener listener) {
        return getInstance().shareLocalImg(path, type, listener);
    }

    public static void shareMusicToWx(String link, String title, String description, int res, int type) {
        shareMusicToWx(link, title, description, res, type, null);
    }

    public static void shareMusicToWx(String link, String title, String description, int res, int type, IUiListener listener) {
        getInstance().shareMusic(link, title, description, res, type, listener);
    }

    public static void shareVideoToWx(String url, String title, String description, int res, int type) {
        shareVideoToWx(url, title, description, res, type, null);
    }

    public static void shareVideoToWx(String url, String title, String description, int res, int type, IUiListener listener) {
        getInstance().shareVideo(url, title, description, res, type, listener);
    }

    public static boolean shareWebPageToWx(String content, String title, String url, int type, int renderType) {
        return getInstance().shareWebPage(content, title, url, type, renderType);
    }

    /**
     * 微信小程序分享
     */
    public static boolean shareMiniProgramToWx(String url, String path, String userName, String title, String description, String thumbPath, String content) {
        return shareMiniProgramToWx(url, path, userName, title, description, thumbPath, content, null);
    }

    /**
     * 微信小程序分享
     */
    public static boolean shareMiniProgramToWx(String url, String path, String userName, String title, String description, String thumbPath, String content, IUiListener listener) {
        return getInstance().shareMiniProgram(url, path, userName, title, description, thumbPath, content, listener);
    }

    /**
     * Opens a mini program directly through mAPI without going through ShareManager. "Test"
     * selects the test build, "Exp" selects the preview build, and any other value, including
     * "Online", keeps the release build. A null content throws NullPointerException, because a
     * switch on a String calls hashCode. Returns whatever sendReq reports.
     */
    public static boolean jumpToWXGame(String userName, String path, String content) {

        IWXAPI wxAPI = WxManager.getInstance().mAPI;

        int miniType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        switch (content) {
            case WxManager.XCX_ENV_TEST:
                miniType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
                break;
            case WxManager.XCX_ENV_PREVIEW:
                miniType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
                break;
        }
        WXLaunchMiniProgram.Req launchMiniProgramReq = new WXLaunchMiniProgram.Req();
        launchMiniProgramReq.userName = userName;                      // 填小程序原始id
        launchMiniProgramReq.path = path;                    //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        Logger.debug(TAG, "env:" + content + " type:" + miniType);
        launchMiniProgramReq.miniprogramType = miniType;
        return wxAPI.sendReq(launchMiniProgramReq);
    }

    public static boolean shareUrlToWx(String url, String path, String title, String description, int type) {
        return shareUrlToWx(url, path, title, description, type, null);
    }

    public static boolean shareUrlToWx(String url, String path, String title, String description, int type, IUiListener listener) {
        return getInstance().shareUrl(url, path, title, description, type, listener);
    }


    /**
     * The app id is registered with the SDK once, when the singleton is built. The login model and
     * the share model hold the same IWXAPI, so whatever state the registration sets up applies to
     * both.
     */
    private WxManager(Context context) {
        mAPI = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
        mAPI.registerApp("YOUR_WX_APP_ID");

        mLoginModel = new LoginManager(mAPI);
        mShareModel = new ShareManager(mAPI);
    }

    /**
     * Saves the bind choice so that startLoginOrBind, reached through onResp when WeChat answers,
     * picks the right request. The login model sends the actual WeChat auth request.
     */
    public void login(Activity context, boolean isBind, String plog, String bindId, String sessionId) {
        this.isBind = isBind;
        this.bindId = bindId;
        mLoginModel.login(context, isBind, plog, bindId, sessionId);
        this.plog = plog;
        this.sessionId = sessionId;
    }

    /**
     * QR-code login without the WeChat app on this device. A new nonce, timestamp and signature
     * are made on every call. Because any pending auth is stopped first, only the latest request's
     * callbacks should reach this listener. Returns the SDK's auth result, which is also logged.
     */
    public boolean loginViaQRCode(String sdkTicket, boolean isBind, String plog, String bindId, String sessionId) {
        this.sessionId = sessionId;
        this.isBind = isBind;
        this.bindId = bindId;
        this.plog = plog;

        if (mOAuth == null) {
            mOAuth = DiffDevOAuthFactory.getDiffDevOAuth();
        } else {
            mOAuth.stopAuth();
        }

        boolean authRet = false;

        String nonceStr = genNonceStr();
        String timestamp = genTimestamp();
        String signature = genSignature("YOUR_WX_APP_ID", nonceStr, sdkTicket, timestamp);

        String scope = "snsapi_userinfo";

        Logger.info(TAG, "loginViaQRCode() : signature generated = " + !TextUtils.isEmpty(signature));
        authRet = mOAuth.auth("YOUR_WX_APP_ID", scope, nonceStr, timestamp, signature, this);

        Logger.info(TAG, "loginViaQRCode() : authRet = " + authRet);
        return authRet;
    }

    /**
     * False both when the API was never created and when the WeChat app is not installed.
     */
    public boolean isAvailable() {
        return (mAPI != null && mAPI.isWXAppInstalled());
    }

    public void logout() {
        mLoginModel.logout();
    }

    /**
     * The hosting activity must forward its results here so the login model can finish flows that
     * return through onActivityResult.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        mLoginModel.onActivityResult(requestCode, responseCode, data);
    }

    /***
     * 将微信回调的Intent交给SDK处理
     */
    public void notifyNewIntent(Intent intent, IWXAPIEventHandler eventHandler) {
        if (mAPI == null) {
            Logger.info(TAG, "mWxApi == null.");
            return;
        }
        Logger.info(TAG, "notifyNewIntent() intent:" + intent);
        mAPI.handleIntent(intent, eventHandler);
    }

    /**
     * 微信发送给我们的Req
     */
    public void onReq(BaseReq req) {
        // Requests that WeChat starts are only logged; nothing answers them.
        Logger.info(TAG, "onReq() => " + (req == null ? "" : req.toString()));
    }

    /**
     * 微信返回的Response：登录、分享和小程序回调
     */
    public void onResp(BaseResp resp) {
        if (resp == null) {
            Logger.info(TAG, "onResp() resp == null.");
            return;
        }

        int errCode = resp.errCode; // 获取错误码
        // The type picks the branch below. Types 1 and 2 match the constants above; the
        // mini-program type comes from ConstantsAPI. Any other type is logged and otherwise
        // ignored.
        final int type = resp.getType();
        Logger.warn(TAG, "onResp() respCode = " + errCode + ", type : " + type + " openId:" + resp.openId);

        if (type == RETURN_MSG_TYPE_LOGIN) {
            // Casting to SendAuth.Resp depends on type 1 always arriving as an auth response. The
            // code is only used on the OK path.
            String code = ((SendAuth.Resp) resp).code;
            // Denied, send-failed, banned and unsupported are all reported as one failure, both to
            // the script and to the login model. Cancel is reported separately. Any other non-OK
            // code produces no notification. An OK answer that does not carry back the state of the
            // login model's last request is not this app's, and is dropped.
            if (errCode == BaseResp.ErrCode.ERR_AUTH_DENIED || errCode == BaseResp.ErrCode.ERR_SENT_FAILED || errCode == BaseResp.ErrCode.ERR_BAN || errCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
                Logger.warn(TAG, "微信登录失败");
                notifyOAuthFailed("微信授权失败");
                mLoginModel.notifyAuthLoginError(2, errCode);
            } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                Logger.warn(TAG, "取消微信登录");
                notifyOAuthCanceled("取消微信登录");
                mLoginModel.notifyAuthLoginCancel(2);
            } else if (errCode == BaseResp.ErrCode.ERR_OK && ((SendAuth.Resp) resp).state != null
                    && ((SendAuth.Resp) resp).state.equals(((LoginManager) mLoginModel).mState)) {//允许授权
                startLoginOrBind(code);//授权成功，用code登录或绑定
            }
        } else if (type == RETURN_MSG_TYPE_SHARE) {
            // Turns the share result into a string resource. ERR_OK becomes success, cancel,
            // denied and unsupported each have their own text, and anything else, such as
            // ERR_SENT_FAILED, becomes unknown.
            int result = 0;
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    result = R.string.errcode_success;
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    result = R.string.errcode_cancel;
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    result = R.string.errcode_deny;
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    result = R.string.errcode_unsupported;
                    break;
                default:
                    result = R.string.errcode_unknown;
                    break;
            }
            // A cancel is mapped above but never reported to script, so the script sees only
            // success and error results.
            if (resp.errCode != BaseResp.ErrCode.ERR_USER_CANCEL) {
                // The resource string is read on the calling thread; only the script call is
                // posted to the GL thread.
                final String rslt = Cocos2dxActivity.getContext().getResources().getString(result);

                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The error code and the text are each passed as a single-quoted
                            // string argument to onNotifyShareResult.
                            Cocos2dxJavascriptJavaBridge.evalString("window.ABCShareController.onNotifyShareResult('" + resp.errCode + "','" + rslt + "')");
                        } catch (Exception e) {
                            Logger.error(TAG, "share " + e.getMessage());
                        }
                    }
                });
            }
        } else if (type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {//微信小程序回调
            // The mini program's extMsg is only logged, at error level; no event is sent to
            // script.
            Logger.error(TAG,  "share " + ((WXLaunchMiniProgram.Resp) resp).extMsg);
        }
    }

    /**
     * Shared last step of phone-app login (from onResp) and QR-code login (from onAuthFinish). The
     * branch depends on the isBind left by the latest login call, not on the call that produced
     * this code.
     */
    private void startLoginOrBind(String code) {
        if (isBind) {//绑定流程
            try {
                JsonReq jsonReq = new JsonReq();
                // The bind request pairs the WeChat code with Account.masterId, so that account
                // must already be known when the code comes back.
                JSONObject reqParams = new JSONObject();
                reqParams.put("login_type", "wechat");
                reqParams.put("code", code);
                reqParams.put("master_id", Account.masterId);
                jsonReq.json = reqParams.toString();

                // The command name is passed as both command and tag, and the tag comes back in
                // onTransferData.
                CommonWnsUtils.sendWnsRequest("abcmouse.account.bindoauth", reqParams.toString(), "abcmouse.account.bindoauth", new ABCWnsTransferCallback() {

                    @Override
                    public void onTransferData(String tag, String data, boolean isSuccess) {
                        try {
                            // A JSONException skips only the listener call below; the raw reply is
                            // still sent to window.wns.onTransferFinished either way.
                            JSONObject jsonObject = new JSONObject(data);

                            if (mOnAuthResultListener != null){
                                mOnAuthResultListener.onAuthResult(jsonObject);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs on the GL thread. The tag is quoted, but the reply text is inserted
                        // unquoted as the argument to JSON.stringify.
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString(String.format("window && window.wns && window.wns.onTransferFinished('%s', JSON.stringify(%s));", tag, data));
                            }
                        });
                    }
                });


            } catch (NumberFormatException | JSONException e) {
                e.printStackTrace();
            }
        } else {//登录流程
            try {
                JSONObject reqParams = new JSONObject();
                // Login request: fast is 0 and newlogin is 1. The request is sent under
                // Account.plog and Account.ulog, not under the plog stored in this object.
                reqParams.put("fast", 0);
                reqParams.put("login_type", "wechat");
                reqParams.put("code", code);
                reqParams.put("newlogin", 1);
                // Every static entry point in this class passes a null bind id, so on those paths
                // bind_id is never sent.
                if (!TextUtils.isEmpty(bindId)) {
                    reqParams.put("bind_id", bindId);
                }

                CommonWnsUtils.sendCommonWnsForCocos(WnsCmd.CMD_OAUTH_LOGIN, reqParams.toString(), Account.plog, Account.ulog, WnsCmd.CMD_OAUTH_LOGIN);
            } catch (NumberFormatException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 登录结果监听器
     */
    public void addOnLoginResultListener(ILoginModel.OnLoginResultListener listener) {
        mLoginModel.addOnLoginResultListener(listener);
    }

    public void removeOnLoginResultListener(ILoginModel.OnLoginResultListener listener) {
        mLoginModel.removeOnLoginResultListener(listener);
    }

    /**
     * Overwrites the single stored listener instead of adding to a list; passing null clears it.
     */
    public void addOnAuthResultListener(ILoginModel.OnAuthResultListener listener){
        mOnAuthResultListener = listener;
    }

    /**
     * 微信小程序分享
     */
    private boolean shareMiniProgram(String webPageUrl, String path, String userName, String title, String description, String thumbPath, String content, IUiListener listener) {
        // ShareModel expects path after description, so the arguments are reordered here.
        return mShareModel.shareMiniProgram(webPageUrl, userName, title, description, path, thumbPath, content, listener);
    }

    /**
     * 分享网页
     */
    private boolean shareWebPage(String content, String title, String url, int type, int renderType) {
        // ShareModel takes url first and renderType before type, the reverse of this method's
        // parameter order.
        return mShareModel.shareWebPage(url, title, content, renderType, type);
    }

    private boolean shareUrl(String url, String path, String title, String description, int type) {
        return shareUrl(url, path, title, description, type, null);
    }

    /**
     * 分享URL
     */
    private boolean shareUrl(String url, String path, String title, String description, int type, IUiListener listener) {
        // Path moves from second place to fourth when forwarded.
        return mShareModel.shareUrl(url, title, description, path, type, listener);
    }

    /**
     * 分享视频
     */
    private void shareVideo(String url, String title, String description, int res, int type, IUiListener listener) {
        mShareModel.shareVideoWx(url, title, description, res, type, listener);
    }

    /**
     * 分享图片
     */
    private void shareImg(int res, int type, IUiListener listener) {
        mShareModel.shareImg(res, type, listener);
    }

    /**
     * 分享本地图片
     */
    private boolean shareLocalImg(String path, int type, IUiListener listener) {
        return mShareModel.shareLocalImg(path, type, listener);
    }

    /**
     * 分享文本消息
     */
    private void shareText(String text, final int type, IUiListener listener) {
        mShareModel.shareTextWx(text, type, listener);
    }

    /**
     * 分享音乐
     */
    private void shareMusic(String link, String title, String description, int res, int type, IUiListener listener) {
        mShareModel.shareMusicWx(link, title, description, res, type, listener);
    }

    @Override
    public void onAuthGotQrcode(final String qrcodeImgPath, final byte[] qrcodeImgBuf) {
        // Without storage permission, the image is dropped: the user gets a toast and a permission
        // request, but no QRCodeReceived event. The script has to start QR-code login again after
        // the permission is granted.
        Logger.info(TAG, "onAuthGotQrcode() : qrcodeImgPath = " + qrcodeImgPath + " " + qrcodeImgBuf.length);
        if (PermissionHelper.hasStoragePermission()) {
            // The file is written on a pool thread. The path is emitted afterwards from the GL
            // thread.
            TaskPool.execute(() -> {
                // 将二维码图片保存到本地，再通知界面显示
                FileOutputStream outputStream = null;
                BufferedOutputStream bufferedOutputStream = null;
                String wechatQrcodeDir = StoragePaths.getWechatLoginQrCodeDir(ABCApplicationLike.getInstance().getApplication());
                // A single fixed file name, so each new QR code replaces the previous image.
                String wechatQrcodePath = wechatQrcodeDir + "qrcode.png";
                File f = new File(wechatQrcodePath);
                try {
                    File dir = new File(wechatQrcodeDir);
                    if (!dir.exists()) {
                        // mkdir creates only the last directory level, and its result is not
                        // checked. If the parent is missing, createNewFile throws and the catch
                        // below takes over.
                        dir.mkdir();
                    }
                    // The old file is deleted and a new one created, so no bytes from an earlier,
                    // larger image stay behind.
                    if (f.exists()) {
                        f.delete();
                    }
                    f.createNewFile();
                    outputStream = new FileOutputStream(f);
                    bufferedOutputStream = new BufferedOutputStream(outputStream);
                    bufferedOutputStream.write(qrcodeImgBuf);
                    bufferedOutputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (outputStream != null)
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    if (bufferedOutputStream != null)
                        try {
                            bufferedOutputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
                // Posted after the finally block whether or not the write succeeded, so the path
                // may point to a missing or partly written file.
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("window.GlobalEventCenter.emit('" + EVENT_QRCODE_RECEIVED + "','" + wechatQrcodePath + "')");
                    }
                });
            });
        } else {
            ToastUtils.showToast("微信扫码登录需要打开存储权限哦");
            PermissionHelper.requestStoragePermissions(true);
        }
    }

    @Override
    public void onQrcodeScanned() {
        Logger.info(TAG, "onQrcodeScanned()");
        // Tells the script that the user scanned the code, before that user has confirmed on the
        // phone.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.GlobalEventCenter.emit('" + EVENT_QRCODE_SCANNED + "')");
            }
        });
    }

    @Override
    public void onAuthFinish(OAuthErrCode errCode, String authCode) {
        String tipsStr = "";
        switch (errCode) {
            case WechatAuth_Err_OK:
                // On success the tips string is only used in the log line below; the script
                // receives the raw auth code instead.
                tipsStr = Cocos2dxActivity.getContext().getString(R.string.result_succ, authCode);
                notifyQRCodeLoginSuccess(authCode);
                startLoginOrBind(authCode);
                break;
            case WechatAuth_Err_NormalErr:
                tipsStr = Cocos2dxActivity.getContext().getString(R.string.result_normal_err);
                notifyQRCodeLoginFailed(tipsStr);
                break;
            case WechatAuth_Err_NetworkErr:
                tipsStr = Cocos2dxActivity.getContext().getString(R.string.result_network_err);
                notifyQRCodeLoginFailed(tipsStr);
                break;
            case WechatAuth_Err_JsonDecodeErr:
                tipsStr = Cocos2dxActivity.getContext().getString(R.string.result_json_decode_err);
                notifyQRCodeLoginFailed(tipsStr);
                break;
            case WechatAuth_Err_Cancel:
                tipsStr = Cocos2dxActivity.getContext().getString(R.string.result_user_cancel);
                notifyQRCodeLoginCanceled(tipsStr);
                break;
            case WechatAuth_Err_Timeout:
                tipsStr = Cocos2dxActivity.getContext().getString(R.string.result_timeout_err);
                notifyQRCodeLoginFailed(tipsStr);
                break;
            default:
                break;
        }
        // 上面的errCode不能说明所有错误，为了方便检查这里打印下所有错误
        Logger.info(TAG, "onAuthFinish, errCode = " + errCode.toString() + ", tips = " + tipsStr);
    }

    /**
     * Each notify helper posts to the GL thread, where Cocos2d-x runs its script engine. The text
     * is put between single quotes as the second argument of emit.
     */
    private void notifyQRCodeLoginSuccess(String authCode) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.GlobalEventCenter.emit('" + EVENT_QRCODE_LOGIN_SUCCESS + "','" + authCode + "')");
            }
        });
    }

    private void notifyQRCodeLoginFailed(String tips) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.GlobalEventCenter.emit('" + EVENT_QRCODE_LOGIN_FAILED + "','" + tips + "')");
            }
        });
    }

    private void notifyQRCodeLoginCanceled(String tips) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.GlobalEventCenter.emit('" + EVENT_QRCODE_LOGIN_CANCELED + "','" + tips + "')");
            }
        });
    }

    /**
     * Sent from onResp when the user cancels phone-app login, just before the login model hears
     * about the same cancel.
     */
    private void notifyOAuthCanceled(String tips){//主动取消授权
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.GlobalEventCenter.emit('" + EVENT_NATIVE_WX_OAUTH_CANCELED + "','" + tips + "')");
            }
        });
    }

    /**
     * Sent for a denied, send-failed, banned or unsupported login response, before the login model
     * gets the error code.
     */
    private void notifyOAuthFailed(String tips){
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.GlobalEventCenter.emit('" + EVENT_NATIVE_WX_OAUTH_FAILED + "','" + tips + "')");
            }
        });
    }
}
