/*
 * Drives the started app's web screens from the game's bridge calls, with PageHost standing in for
 * the page and the game. It covers openWeb variants, then a lesson page: its extras and cookies,
 * the HTML served through interception, a script cached offline, the skip flow past a
 * multiplication question, and a screenshot notice. After that come offline prefetch, the help
 * page's log upload, and one more page opened through CommonBridge. Replies to the game are read
 * from the scripts file after the Game mark, and server effects from the stub server's logs under
 * target. All steps share one app, and later steps rely on the config awaited at the start.
 */
package com.tencent.abcmouse.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.R;
import com.tencent.abcmouse.widget.LogUploaderUtils;
import com.tencent.abcmouse.widget.UnlockDialog;
import com.tencent.abcmouse.wns.ABCWnsService;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The game's web pages: openWeb's screens, the lesson pages, the help page and the King Card page. */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class WebPagesTest {
    /**
     * The bridge signature of NativeBrowser.browse has nineteen parameters, with booleans at
     * positions 2, 14, 17 and 19 and strings elsewhere. This matches the order in which browse()
     * below passes its arguments.
     */
    private static final String BROWSE = "(Ljava/lang/String;ZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            + "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            + "Ljava/lang/String;Ljava/lang/String;ZLjava/lang/String;Ljava/lang/String;ZLjava/lang/String;Z)V";

    /**
     * The application context, used to read activities started outside any screen and to reach the
     * content resolver and app directories.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created at field initialisation, so its mark is the scripts file length at test start.
     * scripts() returns only text appended since then or since the last mark().
     */
    private final PageHost.Game game = new PageHost.Game();

    @Test
    public void pagesOpenFromTheGameAndAnswerIt() throws Exception {
        // The returned controller drives the game screen, which every openWeb call below starts
        // pages from.
        ActivityController<Activity> controller = AppStarter.startConnected();
        Activity gameScreen = controller.get();
        // back in the foreground, the app has the WNS config (cookie hosts, offline config)
        controller.pause().stop();
        controller.restart().resume();
        assertTrue("WNS config", AppStarter.runLooperUntil(() -> ABCWnsService.sConfigMap.containsKey("StaticFile"), 30000));

        // 1. openWeb: a portrait page that isn't immersive opens ABCWebActivity over the game and
        // loads the url; closing it brings the game back, answered with the result code and the extras
        PageHost.Game.execute("openWeb", "{\"url\":\"https://app.host.example/help?a=1\",\"title\":\"Help\",\"immersive\":false}", "cbWeb");
        // Runs the looper briefly so the started page exists before showScreens is asked for it.
        AppStarter.runLooper(100);
        // The first shown screen is taken as the page, and the cast fails if it is any other
        // activity.
        ABCWebActivity page = (ABCWebActivity) AppStarter.showScreens().values().iterator().next();
        assertEquals(page, AppStarter.front().get());
        assertEquals("https://app.host.example/help?a=1", PageHost.loaded(page.webView));
        assertEquals("Help", ((TextView) page.findViewById(R.id.title)).getText().toString());
        page.finish();
        AppStarter.showScreens();
        assertEquals(gameScreen, AppStarter.front().get());
        // await polls for up to 20 s until the callback's opening text appears in the scripts
        // since the mark.
        assertTrue(game.await("window.cbWeb({"));
        // The reply carries the page title as param_portrait_title and statusCode 1 from the
        // closed page.
        assertTrue(game.scripts(), game.scripts().contains("\"param_portrait_title\":\"Help\"")
                && game.scripts().contains("\"statusCode\":1"));

        // the query's keys take the place of the game's (argsFromUrl): a landscape page
        PageHost.Game.execute("openWeb", "{\"url\":\"https://app.host.example/land?isPortrait=false\",\"argsFromUrl\":true}", "cbLand");
        AppStarter.runLooper(100);
        // Only the started intent's class is checked. isPortrait=false in the query alone decides
        // the landscape activity here.
        assertEquals(ABCLandWebActivity.class.getName(), shadowOf(gameScreen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // the system browser, and an empty url that fails
        PageHost.Game.execute("openWeb", "{\"url\":\"https://app.host.example/out\",\"useSystemBrowser\":true}", "cbOut");
        // The browser intent is started on the application, not the game screen, so it is read
        // from the application's shadow.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://app.host.example/out", view.getAction() + " " + view.getDataString());
        // An empty url must still answer its callback, with the error text checked below.
        PageHost.Game.execute("openWeb", "{\"url\":\"\"}", "cbEmpty");
        assertTrue(game.await("window.cbEmpty({"));
        assertTrue(game.scripts().contains("url should not empty"));

        // 2. a lesson page: WebActivity with the game's extras, cookies on the configured hosts
        // (with the page's token), the page fetched by its Sonic session and served from it
        browse("https://app.host.example/lesson/index.html?cid=3", "101", "7", "{\"token\":\"tok1\",\"sceneName\":\"path\",\"stage_id\":\"4\"}", false);
        Intent lesson = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), lesson.getComponent().getClassName());
        // Activity and lesson ids come straight from the browse arguments, and the token and stage
        // from the JSON. The expected string is "101 7 tok1 4".
        assertEquals("101 7 tok1 4", lesson.getStringExtra("param_activity_id") + " " + lesson.getStringExtra("param_lessonId")
                + " " + lesson.getStringExtra("key_token") + " " + lesson.getStringExtra("param_stage_id"));
        ActivityController<WebActivity> lessonController = Robolectric.buildActivity(WebActivity.class, lesson).setup();
        WebActivity lessonPage = lessonController.get();
        // The WebView is the first child of web_container.
        WebView lessonView = (WebView) ((FrameLayout) lessonPage.findViewById(R.id.web_container)).getChildAt(0);
        String url = lesson.getStringExtra("param_url");
        // The loaded url gains a sonic_remain_params query, so later cookie and request lookups
        // use param_url, not the url passed to browse.
        assertEquals("https://app.host.example/lesson/index.html?cid=3&sonic_remain_params=cid;letter;lang", url);
        String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
        // The cookie set for that url must hold both the page's token and a qua value.
        assertTrue(cookie, cookie.contains("token=tok1") && cookie.contains("qua="));
        assertEquals(url, PageHost.loaded(lessonView));
        // The page request goes through the client's interception, and its body must equal
        // stubs/web/lesson/index.html exactly.
        WebResourceResponse html = PageHost.request(lessonView, url);
        assertEquals(new String(Files.readAllBytes(new File("stubs/web/lesson/index.html").toPath()), StandardCharsets.UTF_8),
                new String(readAll(html), StandardCharsets.UTF_8));

        // its scripts: one with an md5 (leading zero) is fetched once, then served from the
        // offline files that OfflineManagerNew keeps
        String script = "https://kidsapp.example/lesson/js/app.js?md5=04c3766472a3e064b2637603d8582a6a";
        // Waits until the offline data path is set and its config JSON exists, so the script
        // lookup below has a list to check against.
        assertTrue("offline list read", AppStarter.runLooperUntil(() -> OfflineManagerNew.FILE_DATA_PATH != null
                && new File(OfflineManagerNew.FILE_DATA_PATH, OfflineManagerNew.OFFLINE_CONF_JSON).exists(), 20000));
        AppStarter.runLooper(300);
        // The first request gets no local response, which leaves the load to the network while the
        // file is fetched into the offline folder.
        assertNull(PageHost.request(lessonView, script));
        // The cached file's path mirrors the script url's path below its host, without the md5
        // query.
        File offline = new File(OfflineManagerNew.FILE_DATA_PATH, "lesson/js/app.js");
        assertTrue("fetched", AppStarter.runLooperUntil(offline::exists, 20000));
        // Once the file exists, the same url is served from it with a text/javascript MIME type
        // and the stub's exact contents.
        WebResourceResponse js = PageHost.request(lessonView, script);
        assertEquals("text/javascript", js.getMimeType());
        assertEquals("window.lesson = 28;\n", new String(readAll(js), StandardCharsets.UTF_8));

        // the page offers its skip button; skipping, past the parents' question, tells the game
        // and closes the page
        game.mark();
        // Simulates the page calling ticket.showSkipBtn; true means the client took over the
        // jsbridge navigation.
        assertTrue(PageHost.call(lessonView, "ticket", "showSkipBtn", "{\"gameResultId\":\"55\"}"));
        View skip = lessonPage.findViewById(R.id.skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        // Confirming the skip dialog with its positive button brings up the unlock question
        // checked next.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        // The unlock view is searched for in the lesson page's window tree.
        UnlockDialog unlock = findUnlock(lessonPage.getWindow().getDecorView());
        // The subject reads as two number words joined by " X " and ending in " =". For example "A
        // X B =" becomes the parts A and B.
        String[] question = ((TextView) unlock.findViewById(R.id.subject)).getText().toString().replace(" =", "").split(" X ");
        // Each word is mapped back to its number. For example, words for 3 and 4 give 12, which is
        // typed below as btn_1 then btn_2.
        long answer = numeral(question[0]) * numeral(question[1]);
        int[] digits = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
        for (char digit : String.valueOf(answer).toCharArray()) {
            // digit - '0' turns a character '0'..'9' into an index into digits.
            unlock.findViewById(digits[digit - '0']).performClick();
        }
        // The skip report must carry the gameResultId 55 given to showSkipBtn.
        assertTrue(game.await("window.ActivitySkipBtn.webViewSkipBtnClicked('55',"));
        assertTrue(AppStarter.runLooperUntil(lessonPage::isFinishing, 5000));

        // the screenshot the user takes on a lesson page goes to the game
        browse("https://app.host.example/lesson/index.html?cid=4", "102", "7", "{}", false);
        // A second lesson page is set up, to be on screen when the screenshot is taken.
        ActivityController<WebActivity> shotController = Robolectric.buildActivity(WebActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        android.content.ContentValues shot = new android.content.ContentValues();
        shot.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "Screenshot_1.png");
        shot.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "Pictures/Screenshots/");
        // Inserting an image named Screenshot_1.png under Pictures/Screenshots/ and then notifying
        // the images URI mimics a screenshot saved by the system.
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot);
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // Both the share controller's call and the custom event must reach the game.
        assertTrue(game.await("window.ABCShareController.onUserTakeScreenShot()"));
        assertTrue(game.await("dispatchCustomEvent UserDidTakeScreenshotNotification"));
        shotController.pause().stop().destroy();

        // OfflineManager prefetches a lesson's files from the offline config the WNS config names,
        // also into a folder that holds another file already
        File prefetched = new File(app.getFilesDir(), "offline/lesson/js/app.js");
        // The target folder is created with an empty other.js already in it, so the prefetch must
        // write into a folder that is not empty.
        prefetched.getParentFile().mkdirs();
        Files.write(new File(prefetched.getParentFile(), "other.js").toPath(), new byte[0]);
        Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abcmouse/cocosbridge/CommonBridge", "preDownloadOffline", "()V");
        // A one-element array holds the earliest time for the next request, because the lambda
        // cannot reassign a local.
        long[] next = {0};
        assertTrue("prefetched", AppStarter.runLooperUntil(() -> {
            if (System.currentTimeMillis() >= next[0]) { // the game asks again until the config is read
                next[0] = System.currentTimeMillis() + 500;
                // Asks again with 2 and 5 at most every 500 ms, until the prefetched file exists
                // or 20 s pass.
                Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abcmouse/cocosbridge/CommonBridge", "preDownloadBusiOffline", "(II)V", 2, 5);
            }
            return prefetched.exists();
        }, 20000));

        // 3. the help page: its feedback link sends the log zip to the feedback service
        File zip = new File(app.getCacheDir(), "10001_aisee.log.zip");
        // A small fixed byte content stands in for the log archive the feedback link uploads.
        Files.write(zip.toPath(), new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // Points the uploader's static path at that file, so the upload picks it up.
        LogUploaderUtils.sAiseeLogZip = zip.getPath();
        controller.pause().resume();
        // help is true and the activity and lesson ids are empty, which starts WebHelpActivity
        // instead of WebActivity.
        browse("https://app.host.example/help?appId=a1&pid=p1", "", "", "{}", true);
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(WebHelpActivity.class.getName(), help.getComponent().getClassName());
        WebHelpActivity helpPage = Robolectric.buildActivity(WebHelpActivity.class, help).setup().get();
        WebView helpView = (WebView) ((FrameLayout) helpPage.findViewById(R.id.web_container)).getChildAt(0);
        assertEquals(help.getStringExtra("param_url"), PageHost.loaded(helpView));
        // The feedback link reaches the app as an intercepted request. Its id fb1 must show up as
        // fid in the upload.
        PageHost.request(helpView, "aisee://feedback/info?data={\"id\":\"fb1\"}");
        // The zip is gone once the upload has run, so its absence is what the wait watches for.
        assertTrue("uploaded", AppStarter.runLooperUntil(() -> !zip.exists(), 20000));
        // The stub server logs each request to this host to a file, which is read here for the
        // upload query.
        String uploads = new String(Files.readAllBytes(new File("target/stub-server/api.aisee.qq.com.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(uploads, uploads.contains("/upload-attach?appId=a1&pid=p1&data=t=") && uploads.contains("&fid=fb1&")
                && uploads.contains("10001_aisee.log.zip"));

        // the King Card page opens with the SDK's page and its title
        Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abcmouse/cocosbridge/CommonBridge", "goKingCardWebview", "()V");
        Intent kingCard = shadowOf(app).getNextStartedActivity();
        KingCardWebviewActivity kingCardPage = Robolectric.buildActivity(KingCardWebviewActivity.class, kingCard).setup().get();
        // The title is compared as a literal string set by the page.
        assertEquals("王卡免流激活", ((TextView) kingCardPage.findViewById(R.id.title)).getText().toString());
        // The container holds exactly one child, the page's web view.
        assertEquals(1, ((FrameLayout) kingCardPage.findViewById(R.id.web_container)).getChildCount());
    }

    /**
     * Fixed values fill the other parameters; only url, activity id, lesson id, the cid JSON and
     * the help flag vary.
     */
    private void browse(String url, String activityId, String lessonId, String cid, boolean help) throws Exception {
        Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abcmouse/web/NativeBrowser", "browse", BROWSE,
                url, true, "Lesson", "m", "r", "a", "2", "true", "", "1", "Title", "android", activityId, false, "p1", lessonId,
                false, cid, help);
    }

    /**
     * Reads the response stream to its end in 4096-byte chunks.
     */
    private static byte[] readAll(WebResourceResponse response) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = response.getData().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Reverse lookup in NUM_CONSTANTS_MAP from a number word to its value, scanning every entry
     * until one matches.
     */
    private static long numeral(String text) {
        for (Map.Entry<Long, String> entry : UnlockDialog.NUM_CONSTANTS_MAP.entrySet()) {
            if (entry.getValue().equals(text)) {
                return entry.getKey();
            }
        }
        // A word with no entry fails the test, with the word itself as the message.
        throw new AssertionError(text);
    }

    /**
     * Depth-first search of the view tree that returns the first UnlockDialog found, or null when
     * none is below view.
     */
    private static UnlockDialog findUnlock(View view) {
        if (view instanceof UnlockDialog) {
            return (UnlockDialog) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                UnlockDialog found = findUnlock(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
