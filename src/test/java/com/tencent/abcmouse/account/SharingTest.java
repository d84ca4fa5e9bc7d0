/*
 * Starts the connected app, opens a page over the game's screen and drives shares from the page's
 * share call and from the game's WxManager and QQManager bridge methods. WeChat requests are read
 * back from the WeChatApp shadow with last() and SENT, and answered with answer(). QQ requests
 * show up as activities started for result on the game's screen and are answered with
 * receiveResult. Each share is checked on the request the SDK got, the callback the page got and,
 * where there is one, the script the game got. The steps share the SENT list, the page and the
 * started-activity queue, so they must run in this order.
 */
package com.tencent.abcmouse.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.R;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.web.PageHost;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Sharing to WeChat and QQ from the game and from pages: the request the app builds and hands to
 * the SDK, and the result back to the page and the game.
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
@Config(shadows = WeChatApp.class, instrumentedPackages = "com.tencent.mm.opensdk.openapi.WXAPIFactory")
public class SharingTest {
    /**
     * Class paths in the slash form the Cocos2d-x bridge takes.
     */
    private static final String WX = "com/tencent/abcmouse/account/wechat/WxManager";
    private static final String QQ = "com/tencent/abcmouse/account/qq/QQManager";
    /** A 1x1 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to wait, through await and mark, for the scripts the app sends to the game.
     */
    private final PageHost.Game game = new PageHost.Game();

    @Test
    public void sharesGoToTheSdksAndTheirResultsBack() throws Exception {
        Activity gameScreen = AppStarter.startConnected().get();
        WebView page = PageHost.view(PageHost.openWeb(gameScreen, "https://app.host.example/share.html"));
        // The directory for temporary share images; it must be empty once the Moments request is
        // built.
        File images = new File(StoragePaths.getImageDir(app));

        // a page's link to WeChat Moments, its thumbnail read into the request before the
        // temporary image is deleted; WeChat's answer goes to the game
        PageHost.call(page, "share", "share", "{\"shareApp\":\"wechat\",\"shareScene\":\"WXSceneTimeline\",\"messageType\":\"url\","
                + "\"message\":{\"title\":\"T\",\"description\":\"D\",\"url\":\"https://app.host.example/s\",\"thumbImage\":{\"imageRaw\":\"" + PNG + "\"}},"
                + "\"callback\":\"cbShare\"}");
        // A WXSceneTimeline link with an imageRaw thumbnail: the request must carry the scene, the
        // URL, title, description and the thumbnail bytes.
        assertTrue(PageHost.awaitAnswer(page, "cbShare(").contains("\"success\":\"1\""));
        SendMessageToWX.Req link = WeChatApp.last();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, link.scene);
        assertEquals("https://app.host.example/s T D", ((WXWebpageObject) link.message.mediaObject).webpageUrl + " "
                + link.message.title + " " + link.message.description);
        assertTrue(link.message.thumbData.length > 0);
        // The image written from imageRaw is already gone, so the thumbnail was read before the
        // delete.
        assertArrayEquals(new String[0], images.list());
        SendMessageToWX.Resp done = new SendMessageToWX.Resp();
        done.errCode = 0;
        // errCode 0 is WeChat's success, and the game hears result '0'.
        WeChatApp.answer(done);
        assertTrue(game.await("window.ABCShareController.onNotifyShareResult('0','分享成功')"));

        // a page's mini program: its id, page and build
        PageHost.call(page, "share", "share", "{\"shareApp\":\"wechat\",\"messageType\":\"miniProgram\",\"message\":{\"title\":\"MT\","
                + "\"description\":\"MD\",\"url\":\"https://app.host.example/m\",\"appid\":\"gh_mini\",\"path\":\"pages/index\",\"env\":\"Test\","
                + "\"thumbImage\":{\"imageRaw\":\"" + PNG + "\"}},\"callback\":\"cbMini\"}");
        assertTrue(PageHost.awaitAnswer(page, "cbMini(").contains("\"success\":\"1\""));
        SendMessageToWX.Req mini = WeChatApp.last();
        WXMiniProgramObject program = (WXMiniProgramObject) mini.message.mediaObject;
        assertEquals("gh_mini pages/index https://app.host.example/m MT MD", program.userName + " " + program.path + " "
                + program.webpageUrl + " " + mini.message.title + " " + mini.message.description);
        // env "Test" in the page's message selects MINIPROGRAM_TYPE_TEST.
        assertEquals(WXMiniProgramObject.MINIPROGRAM_TYPE_TEST, program.miniprogramType);
        assertTrue(mini.message.thumbData.length > 0);
        // one whose thumbnail isn't https is refused, and not sent
        int sent = WeChatApp.SENT.size();
        PageHost.call(page, "share", "share", "{\"shareApp\":\"wechat\",\"messageType\":\"miniProgram\",\"message\":{\"appid\":\"gh_mini\","
                + "\"thumbImage\":{\"imageUrl\":\"http://app.host.example/t.png\"}},\"callback\":\"cbHttp\"}");
        // The refusal answers the page with code 20.
        assertTrue(PageHost.answer(page).startsWith("cbHttp({\"code\":20,"));
        assertEquals(sent, WeChatApp.SENT.size());

        // the game's own shares to WeChat
        assertEquals(true, Cocos2dxJavascriptJavaBridge.callStaticMethod(WX, "isWxAvailable", "()Z"));
        // A 40 by 30 PNG on disk, used for the local image share to WeChat here and to QZone
        // below.
        File local = new File(app.getCacheDir(), "local.png");
        try (FileOutputStream out = new FileOutputStream(local)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A drawable resource id, passed where the game's methods take an int image.
        int art = R.drawable.bobblehead_just_use_this;
        Cocos2dxJavascriptJavaBridge.callStaticMethod(WX, "shareTextToWx", "(Ljava/lang/String;I)V", "hello", 2);
        Cocos2dxJavascriptJavaBridge.callStaticMethod(WX, "shareImgToWx", "(IILcom/tencent/tauth/IUiListener;)V", art, 2, null);
        Cocos2dxJavascriptJavaBridge.callStaticMethod(WX, "shareLocalImgToWx", "(Ljava/lang/String;I)Z", local.getPath(), 1);
        Cocos2dxJavascriptJavaBridge.callStaticMethod(WX, "shareMusicToWx", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)V",
                "https://assets.example/song.mp3", "Song", "Sing", art, 2);
        Cocos2dxJavascriptJavaBridge.callStaticMethod(WX, "shareVideoToWx", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)V",
                "https://assets.example/film.mp4", "Film", "Watch", art, 2);
        Cocos2dxJavascriptJavaBridge.callStaticMethod(WX, "shareWebPageToWx", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)Z",
                "About us", "Page", "https://app.host.example/about", 1, 0);
        // The six requests after sent, in call order: text, resource image, local image, music,
        // video and web page. The indices below rely on that order and on no other request coming
        // in between.
        SendMessageToWX.Req[] game6 = WeChatApp.SENT.subList(sent, sent + 6).toArray(new SendMessageToWX.Req[0]);
        assertEquals("hello", ((WXTextObject) game6[0].message.mediaObject).text);
        assertTrue(((WXImageObject) game6[1].message.mediaObject).imageData.length > 0);
        assertEquals(local.getPath(), ((WXImageObject) game6[2].message.mediaObject).imagePath);
        // The local image, shared with scene argument 1, is expected on Timeline.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, game6[2].scene);
        assertEquals("https://assets.example/song.mp3 Song", ((WXMusicObject) game6[3].message.mediaObject).musicUrl + " " + game6[3].message.title);
        assertEquals("https://assets.example/film.mp4 Watch", ((WXVideoObject) game6[4].message.mediaObject).videoUrl + " " + game6[4].message.description);
        assertEquals("https://app.host.example/about Page About us", ((WXWebpageObject) game6[5].message.mediaObject).webpageUrl
                + " " + game6[5].message.title + " " + game6[5].message.description);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, game6[5].scene);
        // a local image that isn't there: nothing goes to WeChat and the game hears false
        assertEquals(false, Cocos2dxJavascriptJavaBridge.callStaticMethod(WX, "shareLocalImgToWx", "(Ljava/lang/String;I)Z",
                new File(app.getCacheDir(), "gone.png").getPath(), 1));
        assertEquals(sent + 6, WeChatApp.SENT.size());

        // QQ: a page's link goes to QQ from the game's screen; QQ's answer there reaches the page
        // and the game
        PackageInfo qqApp = new PackageInfo();
        qqApp.packageName = "com.tencent.mobileqq";
        // Installs a package under QQ's name; the QQ intent below is expected to be addressed to
        // it.
        shadowOf(app.getPackageManager()).installPackage(qqApp);
        game.mark();
        PageHost.call(page, "share", "share", "{\"shareApp\":\"qq\",\"shareScene\":\"QQMessage\",\"messageType\":\"url\",\"message\":{"
                + "\"title\":\"QT\",\"description\":\"QD\",\"url\":\"https://app.host.example/q\",\"thumbImage\":{\"imageRaw\":\"" + PNG + "\"}},"
                + "\"callback\":\"cbQQ\"}");
        // QQ's share is an activity started for result from the game's screen, not from the page.
        ShadowActivity.IntentForResult toQQ = shadowOf(gameScreen).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq https://app.host.example/q QT QD", toQQ.intent.getPackage() + " " + toQQ.intent.getStringExtra("targetUrl")
                + " " + toQQ.intent.getStringExtra("title") + " " + toQQ.intent.getStringExtra("summary"));
        // The imageRaw thumbnail goes to QQ as a local file, which must still exist when the
        // intent is read.
        assertTrue(new File(toQQ.intent.getStringExtra("imageLocalUrl")).isFile());
        // QQ's answer comes back as key_response JSON with ret 0, and both the page and the game
        // hear success.
        shadowOf(gameScreen).receiveResult(toQQ.intent, Activity.RESULT_OK, new Intent().putExtra("key_response", "{\"ret\":0}"));
        assertTrue(PageHost.awaitAnswer(page, "cbQQ(").contains("\"success\":\"1\""));
        assertTrue(game.await("window.ABCShareController.onNotifyShareResult('0','分享成功')"));
        // the game's local image to QZone, which QQ fails
        Cocos2dxJavascriptJavaBridge.callStaticMethod(QQ, "shareLocalImgToQQ", "(Ljava/lang/String;I)Z", local.getPath(), 2);
        ShadowActivity.IntentForResult toQzone = shadowOf(gameScreen).getNextStartedActivityForResult();
        // req_type 5, cflag 1 and the local file's path are expected on the QZone intent.
        assertEquals("5 1 " + local.getPath(), toQzone.intent.getIntExtra("req_type", 0) + " " + toQzone.intent.getIntExtra("cflag", 0)
                + " " + toQzone.intent.getStringExtra("imageLocalUrl"));
        // RESULT_FIRST_USER with no data counts as a failure, and the game hears result '-1'.
        shadowOf(gameScreen).receiveResult(toQzone.intent, Activity.RESULT_FIRST_USER, null);
        assertTrue(game.await("window.ABCShareController.onNotifyShareResult('-1',"));
    }
}
