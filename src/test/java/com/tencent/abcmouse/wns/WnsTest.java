package com.tencent.abcmouse.wns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.websocket.TinyChannelManager;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.tinylogsdk.config.TinylogConfig;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubs.server.ServerLog;

/**
 * The back end's channel jobs on the started app: login over the channel, the WNS config, WNS
 * requests from the game (replies, errors, the 533 re-login and the one retry) and push deep links.
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class WnsTest {
    private static final String S = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";
    private static final String S5 = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";
    private static final String WNS = "com/tencent/abcmouse/wns/CommonWnsUtils";

    private final ServerLog scripts = new ServerLog(ServerLog.SCRIPTS);
    private final ServerLog gateway = new ServerLog(ServerLog.GATEWAY);

    @Test
    public void loginConfigRequestsAndPushesGoOverTheChannel() throws Exception {
        ActivityController<Activity> controller = AppStarter.start();
        Application app = RuntimeEnvironment.getApplication();

        // login before any channel: the game hears the failure once (and the login counts as agreement)
        Cocos2dxJavascriptJavaBridge.callStaticMethod(WNS, "wnsLogin", S, "login_1", "stub-plog", "stub-ulog");
        List<String> answers = waitFor(scripts, "onTransferFinished(\"login_1\"");
        assertTrue(answers.get(0), answers.get(0).contains("\"wns_success\":false"));
        assertTrue("channel open", AppStarter.runLooperUntil(() -> TinyChannelManager.getChannel() != null
                && TinyChannelManager.getChannel().isConnected(), 30000));
        assertEquals(1, scripts.lines("onTransferFinished(\"login_1\"").size());

        // the config comes at the next foreground; its numbers read as numbers; the events reach the game
        controller.pause().stop();
        controller.restart().resume();
        assertTrue("WNS config", AppStarter.runLooperUntil(() -> ABCWnsService.sConfigMap.containsKey("MultiCdnLists"), 30000));
        assertEquals(5, ABCWnsConfigParser.getIntConfig("GlobalComm", "UpdateSessionIdIntervalTime", 0));
        assertEquals(5f, ABCWnsConfigParser.getFloatConfig("GlobalComm", "UpdateSessionIdIntervalTime", 0f), 0f);
        assertEquals("5", ABCWnsConfigParser.getStringConfig("GlobalComm", "UpdateSessionIdIntervalTime", ""));
        assertTrue(app.getSharedPreferences("WNS_CONFIG_CACHE", 0).getString("WNS_CONFIG_CACHE", "")
                .contains("\"UpdateSessionIdIntervalTime\":5"));
        assertEquals(1, scripts.lines("on_abcmouse_background").size());
        assertEquals(1, scripts.lines("on_abcmouse_foreground").size());
        // the background flushed the session events ("pause" among them)
        waitFor(gateway, "abcmouse.extra.dcreport", "dc04143", "\"Action\":\"pause\"");

        // a command that needs a login, with none to re-login with: refused (533), retried once, the refusal told
        cocos("abcmouse.activity.activity_heartbeat_report", "{}", "hb_1");
        answers = waitFor(scripts, "onTransferFinished(\"hb_1\"");
        assertTrue(answers.get(0), answers.get(0).contains("\"wns_code\":533"));
        assertEquals(2, gateway.requests("abcmouse.activity.activity_heartbeat_report").size());

        // a login reply fills the login state, keeps the server's back data and is reported
        cocos("abcmouse.register.login", "{\"phone\":\"1\"}", "login_tag");
        answers = waitFor(scripts, "onTransferFinished(\"login_tag\"");
        assertTrue(answers.get(0), answers.get(0).contains("\"master_id\":\"10001\""));
        assertEquals("stub-plog", Account.plog);
        assertEquals("10001", Account.masterId);
        assertEquals("login-ticket-1", WnsBackData.getBackData("abcmouse.register.login"));
        File beacon = new File(app.getFilesDir(), "beacon/events.jsonl");
        assertTrue("reported", AppStarter.runLooperUntil(() -> beacon.exists() && new String(Files.readAllBytes(
                beacon.toPath()), StandardCharsets.UTF_8).contains("\"cmd\":\"abcmouse.register.login\""), 10000));

        // a later login reply gives the game its tokens; the log shows them masked
        int logged = AppStarter.tinylog().length();
        cocos("abcmouse.register.fastlogin", "{}", "fast_1");
        answers = waitFor(scripts, "onTransferFinished(\"fast_1\"");
        assertTrue(answers.get(0), answers.get(0).contains("\"plog\":\"stub-plog\""));
        assertTrue("masked", AppStarter.runLooperUntil(() -> AppStarter.tinylog().contains("wnsTag=fast_1 isSuccess=true"), 10000));
        String log = AppStarter.tinylog().substring(logged);
        assertTrue(log, log.contains("plog_escaping_by_JAVA") && !log.contains("stub-plog") && !log.contains("stub-ulog"));

        // now refused once (533), re-logged in with that state, and the retry answered
        cocos("abcmouse.activity.activity_heartbeat_report", "{}", "hb_2");
        answers = waitFor(scripts, "onTransferFinished(\"hb_2\"");
        assertTrue(answers.get(0), answers.get(0).contains("{\"ret\":0}"));
        assertEquals(4, gateway.requests("abcmouse.activity.activity_heartbeat_report").size());
        assertEquals(1, gateway.requests("tiny.unifiedConn").size());

        // an error answer reaches the game as the callback shapes it, not retried (the channel worked)
        cocos("abcmouse.nothing.here", "{}", "err_1");
        answers = waitFor(scripts, "onTransferFinished(\"err_1\"");
        assertTrue(answers.get(0), answers.get(0).contains("\"wns_code\":0") && answers.get(0).contains("\"biz_code\":404"));
        assertEquals(1, gateway.requests("abcmouse.nothing.here").size());

        // the game's login over the open channel: success, once; the push account bound
        Cocos2dxJavascriptJavaBridge.callStaticMethod(WNS, "wnsLogin", S, "login_2", "stub-plog", "stub-ulog");
        answers = waitFor(scripts, "onTransferFinished(\"login_2\"");
        assertTrue(answers.get(0), answers.get(0).contains("\"wns_success\":true"));
        assertEquals(2, gateway.requests("tiny.unifiedConn").size());
        assertEquals("10001", app.getSharedPreferences("tpns_stand_in", 0).getString("account", null));

        // a push message: reported, its callback sent, the game sent to the scene
        String scheme = "abcmouse://goscene?args=%7B%22push_id%22%3A%22p-1%22%2C%22callback%22%3A%22cb-1%22%7D&messageId=m-1";
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, scheme));
        waitFor(scripts, "window.Scheme.goScene(\"m-1\",JSON.stringify({\"push_id\":\"p-1\"");
        waitFor(gateway, "abcmouse.extra.dcreport", "\"push_id\":\"p-1\"", "\"reserves1\":\"1\"");
        waitFor(gateway, "abcmouse.goextra.pushCallback {", "cb-1");

        // a notification click while offline: the scene after 5 s, the log upload and the log config act
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(app.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_FEEDBACK_TYPE, XGPushBaseReceiver.FEEDBACK_CLICKED)
                .putExtra(XGPushBaseReceiver.EXTRA_PUSH_CHANNEL, 5)
                .putExtra(XGPushBaseReceiver.EXTRA_ACTIVITY, scheme.replace("m-1", "m-2"))
                .putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, "{\"get_log\":\"{\\\"hours\\\":1}\","
                        + "\"log_config\":\"{\\\"TinylogEnable\\\":true,\\\"Loggers\\\":[{\\\"key\\\":\\\"push-set\\\"}]}\"}"));
        AppStarter.runLooper(200);
        assertTrue(TinylogConfig.getConfig().toString().contains("push-set"));
        assertEquals(0, scripts.lines("goScene(\"m-2\"").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(scripts, "goScene(\"m-2\"");
        assertTrue("log upload", AppStarter.runLooperUntil(() -> AppStarter.tinylog().contains("tinylog upload hours :1"), 10000));
    }

    private static void cocos(String cmd, String json, String tag) throws Exception {
        Cocos2dxJavascriptJavaBridge.callStaticMethod(WNS, "sendCommonWnsForCocos", S5, cmd, json, "", "", tag);
    }

    /** Runs the main looper until the log has lines with all the parts (30 s at most); answers them. */
    private static List<String> waitFor(ServerLog log, String... parts) throws Exception {
        assertTrue(String.join(" ", parts), AppStarter.runLooperUntil(() -> !log.lines(parts).isEmpty(), 30000));
        return log.lines(parts);
    }
}
