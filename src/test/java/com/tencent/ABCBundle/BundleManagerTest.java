/*
 * Drives BundleManager against a stub server started in setup. A test Downloader fetches over
 * okhttp and can be told to fail or to flip one bit, and an Events listener logs each callback as
 * a short string and queues finishes for awaitFinish. Before each test, setup initializes the
 * manager, clears the cache and registers both; teardown removes the listener. The tests cover
 * retry and blacklisting after md5 failures, fallback to the SDK's own download when the
 * downloader errors, and which bundles survive a cleared cache and a new dependency.
 */
package com.tencent.ABCBundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.ABCBundle.core.download.Downloader;
import com.tencent.ABCBundle.core.listener.BundleListener;
import com.tencent.ABCBundle.core.model.AssetBundle;
import com.tencent.ABCBundle.manager.AssetBundleManager;
import com.tencent.ABCBundle.util.OkHttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubs.server.StubServer;

/** The bundle SDK's rules behind ABHandler: md5 checks, its own download, the SDK's own download (a test downloader counts). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BundleManagerTest {

    private final Events events = new Events();
    private final AppDownloader downloader = new AppDownloader();

    @Before
    public void setUp() {
        StubServer.start();
        BundleManager.init(RuntimeEnvironment.getApplication(), "36", "1.0.0", "u1", "2.4.3", "maker,model");
        // Clearing here means each test starts with no bundles or records left by another.
        BundleManager.clearCache();
        BundleManager.addListener(events);
        // Bundle downloads go first through this AppDownloader, which records the id of each one
        // it is asked for.
        BundleManager.setDownloader(downloader);
    }

    @After
    public void tearDown() {
        BundleManager.removeListener(events);
    }

    @Test
    public void bundleFailingItsMd5IsRetriedThenBlacklisted() throws Exception {
        // Every fetched file will have one bit flipped, so its md5 check fails.
        downloader.corrupt = true;
        BundleManager.requestBundle("key", "colors", null);

        // The finish reports no bundle (scenes 2, id null), and a failure with code 202 was sent
        // for colors.
        assertNull(events.awaitFinish("finish false 2 null"));
        assertTrue(events.names.contains("failed colors 202 2"));
        // the info lookup's attempt counts too: attempts 2 and 3 are downloads
        assertEquals(2, downloader.ids.size());
        // The corrupt file is not left in the bundle directory.
        assertFalse(new File(AppConfig2.bundleDir, "colors").exists());

        // the server still offers that version: it is not downloaded again
        BundleManager.requestBundle("key", "colors", null);
        assertNull(events.awaitFinish("finish true 2 null"));
        // This finish says true although no bundle object comes with it, and the downloader count
        // is unchanged.
        assertEquals(2, downloader.ids.size());
    }

    @Test
    public void downloaderErrorFallsBackToTheSdksOwnRangedDownload() throws Exception {
        // Every call to AppDownloader records its id and then answers 404 at once.
        downloader.fail = true;
        BundleManager.requestBundle("key", "letters", null);

        AssetBundle bundle = events.awaitFinish("finish true 2 letters");
        // The bundle still arrives through the SDK's own download, and its index.js holds the
        // served version's text.
        assertEquals("window.letters = \"1.2.0\";\n", read(new File(bundle.getCurrentVersion().path, "index.js")));
        // AppDownloader was asked only once: after its error, the download did not come back to
        // it.
        assertEquals(Arrays.asList("letters"), downloader.ids);
    }

    @Test
    public void dependencyRecordsGoWithTheClearedCache() throws Exception {
        BundleManager.requestBundle("key", "letters", new String[]{"colors"});
        events.awaitFinish("finish true 2 letters");
        // as a new cocos version does: every bundle and record goes
        BundleManager.clearCache();
        BundleManager.requestBundle("key", "letters", null);
        events.awaitFinish("finish true 2 letters");

        // colors, new again, drops only the bundles that now depend on it
        BundleManager.requestBundle("key", "shapes", new String[]{"colors"});
        events.awaitFinish("finish true 2 shapes");
        // letters, re-requested after the clear without dependencies, stays in the manager.
        assertNotNull(AssetBundleManager.getInstance().getBundle("letters"));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** What ABHandler's downloader does, over okhttp: the files host rewritten to the artwork host. */
    private static final class AppDownloader implements Downloader {
        /**
         * A synchronized list and volatile flags, since download may run off the test thread.
         */
        final List<String> ids = Collections.synchronizedList(new ArrayList<String>());
        volatile boolean corrupt;
        volatile boolean fail;

        @Override
        public void download(String url, File toFile, int size, int offset, OkHttpUtil.HttpCallback callback) {
            ids.add(url.split("/")[4]);
            if (fail) {
                callback.onError(404, "not found");
                return;
            }
            // Only this prefix is rewritten; any other URL is fetched unchanged.
            String downloadUrl = url.replace("https://files.example/", "https://resources.example/artwork/");
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(downloadUrl).build()).execute()) {
                if (!response.isSuccessful()) {
                    callback.onError(response.code(), response.message());
                    return;
                }
                byte[] data = response.body().bytes();
                if (corrupt) {
                    // Flips the lowest bit of the middle byte (byte 50 of a 100-byte file), so the
                    // size stays right but the md5 differs.
                    data[data.length / 2] ^= 1;
                }
                // Parent directories are made before the write, since toFile may sit in a folder
                // not yet created.
                toFile.getParentFile().mkdirs();
                Files.write(toFile.toPath(), data);
                // Reports the whole file as received in one step, then success.
                callback.onProgress(data.length, data.length);
                callback.onSuccess("success");
            } catch (IOException e) {
                // A network or file failure is reported with code 201 and the exception's message.
                callback.onError(201, e.getMessage());
            }
        }
    }

    /** The listener calls as short names, in the order they arrive. */
    private static final class Events implements BundleListener {
        final List<String> names = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Each finish is queued with its name, bundle and bundle array, so awaitFinish can block
         * until the next one arrives.
         */
        final LinkedBlockingQueue<Object[]> finishes = new LinkedBlockingQueue<>();

        AssetBundle awaitFinish(String expected) throws InterruptedException {
            // Waits up to 20 s for the next finish; finishes are taken in arrival order, one per
            // call.
            Object[] finish = finishes.poll(20, TimeUnit.SECONDS);
            // When no finish comes, the failure shows every event name logged so far, to tell how
            // far the request got.
            assertNotNull("no onFinishRequest; got " + names, finish);
            assertEquals(expected, finish[0]);
            return (AssetBundle) finish[1];
        }

        @Override
        public void onStartRequest(String assetBundleId, String[] dependencies, int scenes) {
            names.add("start " + assetBundleId + " " + scenes);
        }

        @Override
        public void onStartDownload(String assetBundleId, String[] dependencies, String version, int scenes) {
            names.add("startDownload " + assetBundleId + " " + scenes);
        }

        @Override
        public void onFinishRequest(boolean hasAssetBundle, int scenes, AssetBundle assetBundle, AssetBundle[] assetBundles) {
            // A null bundle prints as null, giving names such as finish false 2 null.
            String name = "finish " + hasAssetBundle + " " + scenes + " " + (assetBundle == null ? null : assetBundle.assetBundleId);
            names.add(name);
            finishes.add(new Object[]{name, assetBundle, assetBundles});
        }

        @Override
        public void onDownload(String assetBundleId, String[] dependencies, String version, int totalSize, int downloadedSize, int scenes) {
            names.add("download " + assetBundleId + " " + downloadedSize + "/" + totalSize + " " + scenes);
        }

        @Override
        public void onDownloadFailed(String assetBundleId, String[] dependencies, String version, int errorCode, String msg, int scenes) {
            names.add("failed " + assetBundleId + " " + errorCode + " " + scenes);
        }

        @Override
        public void onDownloadSuccess(String assetBundleId, String[] dependencies, String version, int scenes) {
            names.add("downloaded " + assetBundleId + " " + scenes);
        }

        @Override
        public void onError(String assetBundleId, String[] dependencies, String version, int errorCode, String msg) {
            names.add("error " + assetBundleId + " " + errorCode);
        }
    }
}
