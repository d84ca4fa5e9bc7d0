/*
 * Drives one started, connected app through a sequence of bridge calls, each made with
 * PageHost.call on a web page opened over the game screen. Each call's script back to the page is
 * read at once with PageHost.answer, or waited for with awaitAnswer by its callback name. Calls
 * that reach the game are checked in the scripts the game received, and one game reply is played
 * back through PageHost.Game.execute. All steps share one page and view, so each step uses its own
 * callback name. The last part opens a page on an outside host, where only share calls are
 * answered.
 */
package com.tencent.abcmouse.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.R;
import com.tencent.abcmouse.web.ABCWebActivity;
import com.tencent.abcmouse.web.PageHost;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A page's calls to the app: each arrives as a bridge URL, reaches the plug-in that
 * WebConstant.PLUGININFOS names for its namespace, and the answer goes back into the page (or to
 * the game, where the plug-in hands the call on).
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class BridgePluginsTest {
    /**
     * Collects the scripts the app hands to the game engine; the account, ticket and scene steps
     * wait on them with await and read them with scripts().
     */
    private final PageHost.Game game = new PageHost.Game();
    /**
     * Set by the test to the started game activity; every page here, including the scene and
     * outside pages, is opened over it.
     */
    private Activity gameScreen;

    @Test
    public void pageCallsReachTheirPluginsAndAreAnswered() throws Exception {
        gameScreen = AppStarter.startConnected().get();
        ABCWebActivity page = PageHost.openWeb(gameScreen, "https://app.host.example/page.html");
        WebView view = PageHost.view(page);

        PageHost.call(view, "device", "getClientInfo", "{\"callback\":\"cbDevice\"}");
        // getClientInfo is answered within the call, so answer() is read at once; the pattern
        // accepts any non-empty version and fails with the answer itself as the message.
        assertTrue(PageHost.answer(view), PageHost.answer(view).matches("cbDevice\\(\\{\"code\":0,\"msg\":\"\",\"data\":\\{\"version\":\"[^\"]+\"}}\\);"));

        // the game's web view handle (assigned at start) plays the page's sound and tells the page
        PageHost.call(view, "uniwebview", "addSound", "{\"action\":\"addSound\",\"type\":\"content\",\"soundId\":7,"
                + "\"audioPath\":\"https://assets.example/artwork/sounds/aboutsheepefl_complete_060112.mp3\"}");
        // The sound id 7 comes back as the first argument of the page's answer.
        assertEquals("WebviewToSiteAudioMessage(7,'position',100);", PageHost.answer(view));
        // a sound that takes 2 s to load leaves the screen's thread free meanwhile
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 2000));
        // MediaInfo(1000, 2000) gives each new player 1000 ms of media and a 2000 ms preparation
        // delay; the provider is static, so it is set back to no delay right after.
        long asked = SystemClock.uptimeMillis();
        PageHost.call(view, "uniwebview", "addSound", "{\"action\":\"addSound\",\"type\":\"effect\",\"soundId\":8,"
                + "\"audioPath\":\"https://assets.example/artwork/sounds/tone.wav\"}");
        // Robolectric's clock only moves as the looper is run, so a difference under 2000 ms shows
        // the call returned before the preparation delay could pass.
        assertTrue(SystemClock.uptimeMillis() - asked < 2000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        PageHost.call(view, "pay", "pay", "{\"callback\":\"cbPay\",\"productId\":\"month\"}");
        // Pay answers later, so awaitAnswer waits for the script that starts with the callback
        // name; result() then gives its JSON, here with resultCode -1.
        JSONObject paid = result(PageHost.awaitAnswer(view, "cbPay("), "cbPay");
        assertEquals(-1, paid.getJSONObject("data").getInt("resultCode"));
        PageHost.call(view, "pay", "restoreCheck", "{\"callback\":\"cbRestore\"}");
        assertEquals(-1, result(PageHost.awaitAnswer(view, "cbRestore("), "cbRestore").getJSONObject("data").getInt("resultCode"));
        PageHost.call(view, "pay", "setBackBtnHidden", "{\"hidden\":true}");
        // setBackBtnHidden has no callback; its effect is checked on the page's back button, which
        // becomes GONE.
        assertEquals(View.GONE, page.findViewById(R.id.back_btn).getVisibility());

        PageHost.call(view, "share", "isWxAvailable", "{\"callback\":\"cbWx\"}");
        assertEquals("0", result(PageHost.awaitAnswer(view, "cbWx("), "cbWx").getJSONObject("data").getString("success"));

        // Both storage permissions are granted before downloadImage, which is sent the 1x1 PNG as
        // imageRaw.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        PageHost.call(view, "downloadImage", "downloadImage", "{\"callback\":\"cbSave\",\"imageRaw\":\"" + PNG_BASE64 + "\"}");
        assertEquals("1", result(PageHost.awaitAnswer(view, "cbSave("), "cbSave").getJSONObject("data").getString("success"));

        PageHost.call(view, "wnsReq", "wnsReq", "{\"cmdId\":\"abcmouse.payment.getpricelist\",\"params\":{},\"callback\":\"cbWns\"}");
        JSONObject wns = result(PageHost.awaitAnswer(view, "cbWns("), "cbWns");
        // Joining success and rsp checks both fields in one assertion: "1" and the price-list
        // reply, which arrives as a string.
        assertEquals("1 {\"ret\":0,\"list\":[]}", wns.getString("success") + " " + wns.getString("rsp"));

        // actionKVP is a JSON string inside the params, and the log is expected to carry it
        // unescaped after Action_KVP:. Neither call answers the page, so both are checked in the
        // log, waiting up to 20000 ms.
        PageHost.call(view, "report", "dcReport", "{\"activityType\":\"quiz\",\"action\":\"click\",\"actionKVP\":\"{\\\"srcScene\\\":\\\"page-report\\\"}\"}");
        PageHost.call(view, "log", "log", "{\"msg\":\"page log line\"}");
        assertTrue(AppStarter.runLooperUntil(() -> AppStarter.tinylog().contains("page log line")
                && AppStarter.tinylog().contains("Action_KVP:{\"srcScene\":\"page-report\"}"), 20000));

        PageHost.call(view, "ui", "setTitleBar", "{\"title\":\"Page title\",\"callback\":\"cbUi\"}");
        // This answer has code and msg but no data, and the title bar's text is set from title.
        assertEquals("cbUi({\"code\":0,\"msg\":\"\"});", PageHost.answer(view));
        assertEquals("Page title", ((TextView) page.findViewById(R.id.title)).getText().toString());

        // account: the game answers the page's volume question
        PageHost.call(view, "account", "getVolume", "{\"callback\":\"cbVolume\"}");
        assertTrue(game.await("window.abcbinding_router_getVolume("));
        // The game's router call carries the native callback to reply on; the pattern takes its
        // name, e.g. @jsCallback-x from "@nativeCallbackName":"@jsCallback-x".
        Matcher reply = Pattern.compile("\"@nativeCallbackName\":\"(@jsCallback-[^\"]+)\"").matcher(game.scripts());
        assertTrue(reply.find());
        // Plays the game's reply through that callback name; the page then gets bgMusicVolume 0.5
        // under cbVolume.
        PageHost.Game.execute(reply.group(1), "{\"bgMusicVolume\":0.5}", "");
        assertEquals(0.5, result(PageHost.awaitAnswer(view, "cbVolume("), "cbVolume").getJSONObject("data").getDouble("bgMusicVolume"), 0);
        // the reply's callback is used once
        PageHost.Game.execute(reply.group(1), "{\"bgMusicVolume\":0.9}", "");
        // A second reply on the same name, with 0.9, gets 300 ms of looper time; the page's latest
        // answer still holding 0.5 shows the reply went nowhere.
        AppStarter.runLooper(300);
        assertTrue(PageHost.answer(view).contains("0.5"));

        // account.selectPicture: a picture from the album, cropped square, its path to the page
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 300x200 picture; cropped square, it should come out 200x200, the shorter side.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PageHost.call(view, "account", "selectPicture", "{\"from\":\"album\",\"crop\":true,\"callback\":\"cbPic\"}");
        // Runs the looper so the pick request has been started before it is read from the shadow
        // activity.
        AppStarter.runLooper(100);
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Plays the album's part: the picked file's URI is returned as the result of that same
        // intent.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String path = result(PageHost.awaitAnswer(view, "cbPic("), "cbPic").getJSONObject("data").getString("result");
        Bitmap cropped = BitmapFactory.decodeFile(path);
        assertEquals("200x200", cropped.getWidth() + "x" + cropped.getHeight());

        // the lesson's ticket and a scene go to the game, and close the page
        game.mark();
        PageHost.call(view, "ticket", "showTicket", "{\"gameResultId\":\"66\",\"ticketNum\":2,\"activityId\":101}");
        // The params are reshaped for the game: gameResultId becomes the first argument, and
        // activityId is sent as activity_id next to ticketNum.
        assertTrue(game.await("window.ticketutil.show(\"66\",{\"ticketNum\":2,\"activity_id\":101})"));
        // Handing the ticket to the game also finishes the page, within 5000 ms.
        assertTrue(AppStarter.runLooperUntil(page::isFinishing, 5000));
        ABCWebActivity scenePage = PageHost.openWeb(gameScreen, "https://app.host.example/scene.html");
        PageHost.call(PageHost.view(scenePage), "scene", "loadScene", "{\"scene\":\"Home\"}");
        // loadScene gets the scene name and the whole params object as a JSON string; the scene
        // page is already finishing when the await returns.
        assertTrue(game.await("window.SceneUtils.loadScene(\"Home\", \"{\\\"scene\\\":\\\"Home\\\"}\")"));
        assertTrue(scenePage.isFinishing());

        // a page outside the app's hosts gets share calls only: the authorize config refuses the rest
        ABCWebActivity outside = PageHost.openWeb(gameScreen, "https://www.example.org/game.html");
        WebView outsideView = PageHost.view(outside);
        // call() returns true for these calls, yet after 500 ms of looper time no answer has
        // reached the page.
        assertTrue(PageHost.call(outsideView, "pay", "pay", "{\"callback\":\"cbPay\"}"));
        assertTrue(PageHost.call(outsideView, "wnsReq", "wnsReq", "{\"cmdId\":\"abcmouse.payment.getpricelist\",\"params\":{},\"callback\":\"cbWns\"}"));
        AppStarter.runLooper(500);
        assertNull(PageHost.answer(outsideView));
        PageHost.call(outsideView, "share", "isQQAvailable", "{\"callback\":\"cbQQ\"}");
        // A share call on the same outside page is still answered.
        assertTrue(PageHost.awaitAnswer(outsideView, "cbQQ(").contains("\"success\":\"0\""));
    }

    /** The result object of the page's answer "callback(result);". */
    private static JSONObject result(String script, String callback) throws Exception {
        // Checks the "callback(...);" wrapper: for callback "cbPay" (5 characters) and the script
        // cbPay({"a":1});, substring(6, length - 2) leaves {"a":1}.
        assertTrue(script, script.startsWith(callback + "(") && script.endsWith(");"));
        return new JSONObject(script.substring(callback.length() + 1, script.length() - 2));
    }

    /** A 1x1 PNG. */
    private static final String PNG_BASE64 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
}
