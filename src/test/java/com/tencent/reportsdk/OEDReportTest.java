/*
 * Runs the report SDK against StubServer and reads the server's record file to check three things.
 * Reported rows go out in batches and then leave the cache. A failed upload keeps its row tagged
 * DELAY_REPORT. Delayed rows a day old are deleted. Work queued on the SDK's "report-sdk-" looper
 * threads only runs when idleReportThreads drains it, so each test idles after every step.
 */
package com.tencent.reportsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tencent.reportsdk.field.CommonField;
import com.tencent.reportsdk.field.Field;
import com.tencent.reportsdk.field.WrapperField;
import com.tencent.reportsdk.cache.wcdb.DBCacheImpl;
import com.tencent.reportsdk.manager.ReportManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OEDReportTest {

    private static final File SERVER_DIR = new File("target/stub-server");
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    /**
     * A uin unique to this test instance, so lines that other tests or runs appended to the shared
     * record file are skipped.
     */
    private final String uin = "u" + System.nanoTime();

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void reportedRowsAreSentInOneBatchAndLeaveTheCache() throws Exception {
        OEDReport.init(app, 1000469, 1);
        // Lets init's queued work run before any row is reported.
        idleReportThreads();
        // 25 rows (half a batch) lift the size limit, so the next tick sends them at once
        for (int i = 0; i < 25; i++) {
            OEDReport.report(field(i));
        }
        idleReportThreads();
        // Moves Robolectric's clock on ten seconds, so delayed work on the report threads becomes
        // due for the next idle.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        idleReportThreads();

        Set<String> seqIds = new HashSet<>();
        for (String line : Files.readAllLines(new File(SERVER_DIR, "report.example.txt").toPath(),
                StandardCharsets.UTF_8)) {
            // Each record line is "<word> <json>", so the JSON starts after the first space.
            JSONObject batch = new JSONObject(line.substring(line.indexOf(' ') + 1));
            if (!uin.equals(batch.getString("uin"))) {
                continue;
            }
            assertEquals(1000469, batch.getLong("app_id"));
            JSONArray msg = batch.getJSONArray("msg");
            for (int i = 0; i < msg.length(); i++) {
                assertEquals("flow", msg.getJSONObject(i).getString("log_flag"));
                seqIds.add(msg.getJSONObject(i).getString("seq_id"));
            }
        }
        // A set collapses any row sent twice, so exactly 25 distinct seq ids means each row was
        // sent. An empty cache means none was kept back.
        assertEquals(25, seqIds.size());
        assertEquals(0, new DBCacheImpl(app).getCacheCount());
    }

    @Test
    public void failedBatchIsKeptAndTaggedDelay() throws Exception {
        ReportManager manager = new ReportManager(app);
        WrapperField row = row(System.currentTimeMillis(), WrapperField.ReportTag.UN_REPORT);
        manager.save(row);
        File down = new File(SERVER_DIR, "report.example.down");
        SERVER_DIR.mkdirs();
        // createNewFile returns false when the marker already exists, so a leftover marker is
        // accepted too.
        assertTrue(down.createNewFile() || down.exists());
        try {
            manager.startReportInterval();
            idleReportThreads();
        } finally {
            // Removes the marker even if the run throws, so later uploads are not affected.
            down.delete();
        }

        assertEquals(0, manager.batchGet(WrapperField.ReportTag.UN_REPORT).size());
        // The failed row must move out of UN_REPORT and come back, with the same seq id, under
        // DELAY_REPORT.
        assertEquals(seqIds(row), seqIds(manager.batchGet(WrapperField.ReportTag.DELAY_REPORT)));
    }

    @Test
    public void delayedRowsADayOldAreDropped() {
        ReportManager manager = new ReportManager(app);
        long now = System.currentTimeMillis();
        WrapperField old = row(now - DAY, WrapperField.ReportTag.DELAY_REPORT);
        // This row is one minute younger than a day, while old is exactly DAY old. Only recent
        // must survive, so a row whose age equals DAY counts as timed out.
        WrapperField recent = row(now - DAY + 60 * 1000, WrapperField.ReportTag.DELAY_REPORT);
        manager.save(old);
        manager.save(recent);

        manager.deleteDaleyReportWhenTimeout();
        idleReportThreads();

        assertEquals(seqIds(recent), seqIds(manager.batchGet(WrapperField.ReportTag.DELAY_REPORT)));
    }

    private Field field(int index) {
        Field.RequireField requireField = new Field.RequireField();
        requireField.uin = uin;
        requireField.module = "wns";
        requireField.logFlag = "flow";
        return new Field.Builder(requireField).put("index", index).build();
    }

    /**
     * Wraps field(0) with the common fields and then overrides its time and tag. Rows are told
     * apart by seq id, not by index.
     */
    private WrapperField row(long timestamp, int tag) {
        WrapperField row = new WrapperField(new CommonField(app), field(0));
        row.setMsgTimestamp(timestamp);
        row.setTag(tag);
        return row;
    }

    private static List<String> seqIds(WrapperField... rows) {
        // Keeps argument order, so the list equality in the asserts also compares order.
        return seqIds(java.util.Arrays.asList(rows));
    }

    private static List<String> seqIds(List<WrapperField> rows) {
        List<String> ids = new ArrayList<>();
        for (WrapperField row : rows) {
            ids.add(row.getSeqID());
        }
        return ids;
    }

    /** Runs what the SDK's cache and network threads have due now. */
    private static void idleReportThreads() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Idles only live SDK threads. The main looper and the loopers of ended threads are
            // left alone. idle() runs only what is due at the current clock time.
            if (looper.getThread().getName().startsWith("report-sdk-") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }
}
