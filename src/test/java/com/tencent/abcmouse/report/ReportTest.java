package com.tencent.abcmouse.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.report.media.DcReportMedia;
import com.tencent.abcmouse.report.media.MediaBean;
import com.tencent.abcmouse.report.media.MediaReport;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.ServerLog;

/**
 * The reports on the started app: the DC report pools sent over the channel (and through
 * ABCReport) at their thresholds and at the flushes of going to the background, each record once
 * and under its own field names; the CSV copy, ATTA, game events, Beacon and the heartbeats.
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class ReportTest {
    private static final String DCREPORT = "abcmouse.extra.dcreport";

    private final ServerLog gateway = new ServerLog(ServerLog.GATEWAY);
    private final ServerLog fullLink = ServerLog.host("report.fulllink.example");

    @Test
    public void reportsReachTheirEndPointsOnce() throws Exception {
        ActivityController<Activity> controller = AppStarter.startConnected();
        Application app = RuntimeEnvironment.getApplication();

        // event reports: a full pool goes over the channel, through ABCReport and into the CSV copy
        Cocos2dxLocalStorage.setItem("KEY_CSV_REPORT", "true");
        for (int i = 0; i < 10; i++) {
            NewDcReport.reportEventDataForNative(true, "L1", "mod", "res", "grp", "video", "", "activity_start",
                    "mark-" + i, "", "{\"lessonId\":\"7\"}");
        }
        waitFor(() -> gateway.requests(DCREPORT, "dc04143", "\"Action_Value\":\"mark-9\"", "\"User_Level\":\"L1\"",
                "\"ActivityType\":\"video\""));
        waitFor(() -> fullLink.lines("\"action\":\"activity_start\"", "\"module\":\"mod\"", "\"lessonId\":\"7\""));
        String csv = new String(Files.readAllBytes(new File(CSVUtils.CSV_DIR, CSVUtils.CSV_NAME).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("mark-9"));
        // a flush hands over what the pool holds; an event reported before its answer stays for the next
        NewDcReport.reportEventDataForNative(true, "L1", "mod", "res", "grp", "video", "", "click", "early", "", "");
        NewDcReport.flushEventDcReport();
        NewDcReport.reportEventDataForNative(true, "L1", "mod", "res", "grp", "video", "", "click", "late", "", "");
        waitFor(() -> gateway.requests(DCREPORT, "\"Action_Value\":\"early\""));
        AppStarter.runLooper(500);
        NewDcReport.flushEventDcReport();
        waitFor(() -> gateway.requests(DCREPORT, "\"Action_Value\":\"late\""));

        // debug reports: a full pool is sent once, not again by the next flush
        for (int i = 0; i < 10; i++) {
            DcReport.report(true, "cmd.mark", "", "", "", "dc-mark-" + i, "1", "0", "", "", "Test");
        }
        DcReport.flushDcReport();
        AppStarter.runLooper(1500);
        for (int i = 0; i < 10; i++) {
            assertEquals("dc-mark-" + i, 1, gateway.requests(DCREPORT, "\"event_name\":\"dc-mark-" + i + "\"").size());
        }
        // records a flush sent are not sent again by a pool that fills before the flush's answer
        for (int i = 0; i < 3; i++) {
            DcReport.report(true, "cmd.mark", "", "", "", "dc-flushed-" + i, "1", "0", "", "", "Test");
        }
        DcReport.flushDcReport();
        for (int i = 0; i < 7; i++) {
            DcReport.report(true, "cmd.mark", "", "", "", "dc-after-" + i, "1", "0", "", "", "Test");
        }
        AppStarter.runLooper(1500);
        for (int i = 0; i < 3; i++) {
            assertEquals("dc-flushed-" + i, 1, gateway.requests(DCREPORT, "\"event_name\":\"dc-flushed-" + i + "\"").size());
        }

        // a push report with no recorded state counts as offline
        DcReportPush.reportPush(false, "no-state", "1");
        waitFor(() -> gateway.requests(DCREPORT, "dc03679", "\"push_id\":\"no-state\"", "\"reserves1\":\"0\""));

        // the other DC reports reach the channel under their DC ids, pooled ones at the background's flush
        DcReportTime.reportLoading(true, false, "android", "120", "mod", "res", "load-mark");
        DcReportFrameRate.reportFrameRate("scene-fr", "16", "android", "1");
        DcReportFile.reportFile(true, "30", "https://assets.example/f", "success", "200", "", "wav", "", "u-1", "40", "0", "1");
        DcReportPicture.reportPic(false, "android", "pic-1", "20", "https://assets.example/p.png", "load", "0", "1");
        DcReportWebview.reportWebview(false, "cid-w", "https://app.example/w");
        DcReportWebview.reportWebview(true, "", "");
        DcReportMobileVerify.report("verify", "req-1", "10", "ok", "0", "cmcc", "sms", "1", "2");
        DcReportUploadFile.reportUploadFile("up-1", "1", "a.mp3", "10", "", "0", "");
        MediaBean bean = new MediaBean();
        bean.setUrl("https://assets.example/artwork/video/clip.mp4");
        MediaReport media = new MediaReport();
        media.init(bean, DcReportMedia.mediaTypeVideo_ARM);
        media.report(DcReportMedia.ON_DESTROY, bean, 0, "", "0");
        waitFor(() -> gateway.requests(DCREPORT, "dc03875", "\"picture_id\":\"pic-1\""));
        waitFor(() -> gateway.requests(DCREPORT, "dc04809", "\"cid\":\"cid-w\""));
        waitFor(() -> gateway.requests(DCREPORT, "dc05186", "\"request_id\":\"req-1\""));
        waitFor(() -> gateway.requests(DCREPORT, "dc03833", "\"upload_id\":\"up-1\""));
        waitFor(() -> gateway.requests(DCREPORT, "dc03824", "\"event_name\":\"onInit\"", "\"event_name\":\"onDestroy\""));
        ActivityReportTimer heartbeat = new ActivityReportTimer();
        heartbeat.startReport(true, "video", "3", "42");
        controller.pause().stop();
        waitFor(() -> gateway.requests(DCREPORT, "dc03534", "\"activity_type\":\"load-mark\""));
        waitFor(() -> gateway.requests(DCREPORT, "dc05217", "\"scene\":\"scene-fr\""));
        waitFor(() -> gateway.requests(DCREPORT, "dc04469", "\"uuid\":\"u-1\""));
        waitFor(() -> gateway.requests("abcmouse.activity.activity_heartbeat_report", "\"activity_id\":42", "\"scene\":3"));
        // back and away again: the flushed loading record is not sent a second time
        controller.restart().resume();
        controller.pause().stop();
        AppStarter.runLooper(1500);
        assertEquals(1, gateway.requests(DCREPORT, "\"activity_type\":\"load-mark\"").size());

        // the HTTP report end points and Beacon
        ServerLog kv = ServerLog.host("h.trace-kv.example");
        ServerLog gameEvents = ServerLog.host("w.game-events.example");
        HashMap<String, String> atta = new HashMap<>();
        atta.put("url", "https://app.example/missing.js");
        atta.put("ret_code", "404");
        AttaReportFile.report(atta);
        AoflAnalyticsReportHelper.reportGameEventToWeb("{\"event\":\"lesson_done\"}");
        Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abcmouse/cocosbridge/CommonBridge", "commonMtaReport",
                "(Ljava/lang/String;Ljava/lang/String;)V", "game_event", "{\"step\":\"3\"}");
        waitFor(() -> kv.lines("attaid=", "ret_code=404", "missing.js"));
        // a second report carries none of the first one's values
        HashMap<String, String> second = new HashMap<>();
        second.put("url", "https://app.example/second.js");
        AttaReportFile.report(second);
        waitFor(() -> kv.lines("attaid=", "second.js"));
        assertTrue(kv.lines("second.js", "ret_code=404").isEmpty());
        waitFor(() -> gameEvents.lines("requestData=", "lesson_done", "session_id"));
        File beacon = new File(app.getFilesDir(), "beacon/events.jsonl");
        assertTrue("beacon", AppStarter.runLooperUntil(() -> beacon.exists() && new String(Files.readAllBytes(
                beacon.toPath()), StandardCharsets.UTF_8).contains("\"code\":\"game_event\""), 10000));
    }

    /** Runs the main looper until the lines (read again each time) are there, 30 s at most. */
    private static void waitFor(Callable<List<String>> lines) throws Exception {
        assertTrue("no line yet", AppStarter.runLooperUntil(() -> !lines.call().isEmpty(), 30000));
    }
}
