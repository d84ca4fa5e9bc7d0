package com.tencent.tinyfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tencent.tinyfix.callback.RestartCallback;
import com.tencent.tinyfix.storage.HotVersionManager;
import com.tencent.tinyfix.update.HotUpdatePack;
import com.tencent.tinyfix.update.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/** The hot update, through the entry points TinyHotUpdate drives. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TinyFixTest {

    private final List<String> restarts = Collections.synchronizedList(new ArrayList<String>());
    private final String userId = "u" + System.nanoTime();

    @Test
    public void newerPacksAreMergedIntoRemoteAssetAndARollbackRestoresTheVersionBefore() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        TinyFix.init(app, "35", "1.0.0", userId, "2.4.3", "maker,model", new RestartCallback() {
            @Override
            public void restartGame() {
                restarts.add("restart");
            }

            @Override
            public void unShitfSearchPath(String path) {
                restarts.add(path);
            }
        });
        File remote = new File(app.getFilesDir(), "tinyFix/remote-asset");

        update("0", "1");
        update("1", "2");
        assertEquals("// hot pack 2\n", read(new File(remote, "main.js")));
        assertEquals("a1\n", read(new File(remote, "res/a.txt")));
        assertEquals("2", TinyFixConfig.hotPackVersion);

        TinyFix.applyHotVersion("scene exceptions");
        idleServerThreads();

        assertEquals("1", HotVersionManager.getInstance().getCurrentHotVersion());
        assertEquals("// hot pack 1\n", read(new File(remote, "main.js")));
        assertFalse(new File(app.getFilesDir(), "tinyFix/1").exists());
        String path = TinyFixConfig.hotPatchDir;
        assertEquals(java.util.Arrays.asList(path, "restart", path, "restart", "restart"), restarts);
        assertTrue(awaitReport("type=3"));
    }

    /** One check and update, as the game's check and its answer to the update dialog do it. */
    private void update(String from, String to) throws Exception {
        CompletableFuture<HotUpdatePack> found = new CompletableFuture<>();
        TinyFix.requestUpdate("key", new UpdateServer.CheckCallback() {
            @Override
            public void onResult(boolean isFound, HotUpdatePack pack) {
                found.complete(pack);
            }

            @Override
            public void onError(int code, String response) {
                found.completeExceptionally(new AssertionError(code + " " + response));
            }
        });
        HotUpdatePack pack = found.get(10, TimeUnit.SECONDS);
        assertEquals(from + ">" + to, pack.getFromVersion() + ">" + pack.getToVersion());
        TinyFix.downloadPack(pack);
        idleServerThreads();
        assertEquals(to, HotVersionManager.getInstance().getCurrentHotVersion());
    }

    /** Waits for the diff report of this run's user with the given type to reach the server. */
    private boolean awaitReport(String type) throws Exception {
        File reports = new File("target/stub-server/update.example.txt");
        for (int i = 0; i < 100; i++) {
            if (reports.exists()) {
                for (String line : Files.readAllLines(reports.toPath(), StandardCharsets.UTF_8)) {
                    if (line.contains("userId=" + userId) && line.contains(type)) {
                        return true;
                    }
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static void idleServerThreads() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ServerImpl") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
