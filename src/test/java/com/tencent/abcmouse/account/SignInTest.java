package com.tencent.abcmouse.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.FrameLayout;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.R;
import com.tencent.abcmouse.account.wechat.WxManager;
import com.tencent.abcmouse.util.MD5;
import com.tencent.abcmouse.web.PageHost;
import com.tencent.abcmouse.web.WebActivity;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.smtt.sdk.WebView;


import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Sign-in: WeChat (app and QR code) and QQ login and bind from the game and from pages, through
 * the SDKs, WeChat's answer in WXEntryActivity and QQ's in the starting screen's activity result,
 * on to the back end and back to the game or the page; the mail login.
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
@Config(shadows = WeChatApp.class, instrumentedPackages = "com.tencent.mm.opensdk.openapi.WXAPIFactory")
public class SignInTest {
    private static final String WX = "com/tencent/abcmouse/account/wechat/WxManager";
    private static final String QQ = "com/tencent/abcmouse/account/qq/QQManager";
    private static final String TWO_STRINGS = "(Ljava/lang/String;Ljava/lang/String;)V";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PageHost.Game game = new PageHost.Game();

    @Test
    public void weChatQQAndMailSignInReachTheBackEndAndAnswer() throws Exception {
        Activity gameScreen = AppStarter.startConnected().get();

        // WeChat login from the game: the SDK gets the auth request, WeChat's code logs in on the
        // back end (the game's plog is no bind id) and the game gets the reply
        Cocos2dxJavascriptJavaBridge.callStaticMethod(WX, "loginWx", TWO_STRINGS, "game-plog", "session-1");
        assertEquals("snsapi_userinfo", WeChatApp.<SendAuth.Req>last().scope);
        WeChatApp.answer(auth(BaseResp.ErrCode.ERR_OK, "wx-code-1"));
        assertTrue(game.await("window.wns.onTransferFinished(\"abcmouse.register.oauthlogin\""));
        JSONObject login = PageHost.request("abcmouse.register.oauthlogin", "wx-code-1");
        assertEquals("wechat wx-code-1 1", login.getString("login_type") + " " + login.getString("code") + " " + login.getInt("newlogin"));
        assertFalse(login.toString(), login.has("bind_id"));
        // an answer that doesn't carry the request's state (another app's) logs nothing in:
        // the next login the back end gets is WeChat's answer's
        int sent = PageHost.requests("abcmouse.register.oauthlogin").size();
        Cocos2dxJavascriptJavaBridge.callStaticMethod(WX, "loginWx", TWO_STRINGS, "game-plog", "session-3");
        SendAuth.Resp forged = auth(BaseResp.ErrCode.ERR_OK, "forged-code");
        forged.state = "none";
        WeChatApp.answer(forged);
        WeChatApp.answer(auth(BaseResp.ErrCode.ERR_OK, "wx-code-3"));
        assertTrue(AppStarter.runLooperUntil(() -> PageHost.requests("abcmouse.register.oauthlogin").size() > sent, 20000));
        assertEquals("wx-code-3", new JSONObject(PageHost.requests("abcmouse.register.oauthlogin").get(sent)).getString("code"));
        // a cancelled one tells the game so, and sends nothing
        int logins = PageHost.requests("abcmouse.register.oauthlogin").size();
        WeChatApp.answer(auth(BaseResp.ErrCode.ERR_USER_CANCEL, null));
        assertTrue(game.await("window.GlobalEventCenter.emit('NativeWxOAuthCanceled'"));
        assertEquals(logins, PageHost.requests("abcmouse.register.oauthlogin").size());

        // WeChat bind from a page: the bind's reply answers the page
        WebView page = PageHost.view(PageHost.openWeb(gameScreen, "https://app.host.example/account.html"));
        PageHost.call(page, "account", "bindingWX", "{\"callback\":\"cbBindWx\"}");
        WeChatApp.answer(auth(BaseResp.ErrCode.ERR_OK, "wx-code-2"));
        assertTrue(PageHost.awaitAnswer(page, "cbBindWx(").startsWith("cbBindWx({\"code\":0,"));
        assertEquals("wechat", PageHost.request("abcmouse.account.bindoauth", "wx-code-2").getString("login_type"));

        // WeChat by QR code: the SDK can't reach WeChat's server from this host; the QR code, its
        // scan and the code come to the game as the SDK hands them on, and the code logs in
        assertEquals(true, Cocos2dxJavascriptJavaBridge.callStaticMethod(WX, "loginViaWxQRCode",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", "sdk-ticket", "", "session-2"));
        assertTrue(game.await("window.GlobalEventCenter.emit('QRCodeLoginFailed','网络错误，授权失败')"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        WxManager.getInstance().onAuthGotQrcode(null, new byte[]{1, 2, 3});
        assertTrue(game.await("window.GlobalEventCenter.emit('QRCodeReceived','"));
        WxManager.getInstance().onQrcodeScanned();
        WxManager.getInstance().onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, "qr-code");
        assertTrue(game.await("window.GlobalEventCenter.emit('QRCodeLoginSuccess','qr-code')"));
        assertTrue(game.scripts().contains("'QRCodeScanned'"));
        PageHost.request("abcmouse.register.oauthlogin", "\"code\":\"qr-code\"");

        // QQ: without the QQ app it isn't available; with it, the game's login goes to QQ from
        // the game's screen, and QQ's answer there logs in
        assertEquals(false, Cocos2dxJavascriptJavaBridge.callStaticMethod(QQ, "isQQAvailable", "()Z"));
        PackageInfo qqApp = new PackageInfo();
        qqApp.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qqApp);
        assertEquals(true, Cocos2dxJavascriptJavaBridge.callStaticMethod(QQ, "isQQAvailable", "()Z"));
        game.mark();
        Cocos2dxJavascriptJavaBridge.callStaticMethod(QQ, "loginQQ", TWO_STRINGS, "game-plog", "1.0");
        ShadowActivity.IntentForResult qqLogin = shadowOf(gameScreen).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq get_simple_userinfo", qqLogin.intent.getPackage() + " " + qqLogin.intent.getStringExtra("scope"));
        shadowOf(gameScreen).receiveResult(qqLogin.intent, Activity.RESULT_OK, qqAnswer("oq-1"));
        assertTrue(game.await("window.wns.onTransferFinished('abcmouse.register.oauthlogin'"));
        assertTrue(game.scripts().contains("\\\"qq\\\":\\\"oq-1\\\""));
        JSONObject qq = PageHost.request("abcmouse.register.oauthlogin", "oq-1");
        assertEquals("qq oq-1 at-1 pf-1", qq.getString("login_type") + " " + qq.getString("openid") + " "
                + qq.getString("access_token") + " " + qq.getString("pf"));
        assertTrue(Long.parseLong(qq.getString("expires_in")) > System.currentTimeMillis());
        assertFalse(qq.toString(), qq.has("bind_id"));

        // QQ bind from a lesson page (WebActivity): QQ's answer there binds, and answers the page
        Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abcmouse/web/NativeBrowser", "openSimplePage",
                "(Ljava/lang/String;ZLjava/lang/String;Ljava/lang/String;)V", "https://app.host.example/lesson/index.html?cid=9", true, "Bind", "android");
        Intent simple = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName() + " 1", simple.getComponent().getClassName() + " " + simple.getIntExtra("param_mode", 0));
        WebActivity lesson = Robolectric.buildActivity(WebActivity.class, simple).setup().get();
        WebView lessonView = (WebView) ((FrameLayout) lesson.findViewById(R.id.web_container)).getChildAt(0);
        PageHost.call(lessonView, "account", "bindingQQ", "{\"callback\":\"cbBindQQ\"}");
        ShadowActivity.IntentForResult qqBind = shadowOf(lesson).getNextStartedActivityForResult();
        shadowOf(lesson).receiveResult(qqBind.intent, Activity.RESULT_OK, qqAnswer("oq-2"));
        assertTrue(PageHost.awaitAnswer(lessonView, "cbBindQQ(").startsWith("cbBindQQ({\"code\":0,"));
        assertEquals("qq", PageHost.request("abcmouse.account.bindoauth", "oq-2").getString("login_type"));

        // mail: the password goes as its md5, the reply to the game
        Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abcmouse/account/mail/MailManager", "loginMail",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", "parent@example.com", "secret", "app");
        assertTrue(game.await("window.wns.onTransferFinished(\"abcmouse.register.login\", JSON.stringify({\"ret\":0,"));
        JSONObject mail = PageHost.request("abcmouse.register.login", "parent@example.com");
        assertEquals("old parent@example.com " + MD5.md5FromString("secret"),
                mail.getString("login_type") + " " + mail.getString("account") + " " + mail.getString("pwd"));
    }

    /** WeChat's answer to the app's last auth request, which carries that request's state back. */
    private static SendAuth.Resp auth(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = WeChatApp.<SendAuth.Req>last().state;
        return resp;
    }

    /** QQ's answer to a login, as its activity result. */
    private static Intent qqAnswer(String openId) {
        return new Intent().putExtra("key_response", "{\"ret\":0,\"openid\":\"" + openId + "\",\"access_token\":\"at-1\","
                + "\"expires_in\":\"7776000\",\"pf\":\"pf-1\",\"pfkey\":\"pk-1\",\"pay_token\":\"pt-1\"}");
    }
}
