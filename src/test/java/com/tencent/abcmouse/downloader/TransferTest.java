/*
 * Exercises uploads to the object store and downloads from the asset hosts on a connected, started
 * app. It checks both the JavaScript callbacks sent to the game and the Java callbacks given to
 * app callers. The game's side is driven through ABCBinding.execute, and its answers are read from
 * the scripts log with waitFor; the requests the app made are read from the gateway log. App
 * callers get a Heard instance that appends to the shared heard list, which the test polls with
 * runLooperUntil. The steps depend on each other: the first upload's URL is reused to check the
 * second upload, and the racing winner shapes the later download and its report.
 */
package com.tencent.abcmouse.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.cdn.CdnBean;
import com.tencent.abcmouse.cdn.CdnRacingUtil;
import com.tencent.abcmouse.cosupload.CosUploader;
import com.tencent.abcmouse.util.SimpleDownloader;
import com.tencent.abcmouse.wns.ABCWnsService;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.ServerLog;

/**
 * Uploads to the COS stand-in and downloads (plain, CDN-raced, through the game and the app's
 * callers) on the started app.
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class TransferTest {
    private static final String BINDING = "com/tencent/abckit/binding/ABCBinding";
    /**
     * JNI signature of execute: action name, JSON params and callback name in, an int out.
     */
    private static final String EXECUTE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I";
    private static final String TONE = "https://assets.example/artwork/sounds/tone.wav";

    /**
     * Readers of the local servers' logs: the scripts sent to the game, and the requests that
     * reached the gateway.
     */
    private final ServerLog scripts = new ServerLog(ServerLog.SCRIPTS);
    private final ServerLog gateway = new ServerLog(ServerLog.GATEWAY);
    /**
     * Written by upload and download callbacks while the test thread streams over it. A
     * copy-on-write list lets these reads and writes overlap without locking.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Test
    public void filesGoUpToCosAndComeDownFromTheCdn() throws Exception {
        ActivityController<Activity> controller = AppStarter.startConnected();
        Application app = RuntimeEnvironment.getApplication();
        // Sends the activity to the background and back before waiting for the MultiCdnLists entry
        // of the WNS config, which holds the domains the racing step works on.
        controller.pause().stop();
        controller.restart().resume();
        assertTrue("WNS config", AppStarter.runLooperUntil(() -> ABCWnsService.sConfigMap.containsKey("MultiCdnLists"), 30000));

        // the game's upload: auth over the channel, the file put to the store, its URL answered
        byte[] picture = new byte[5000];
        // The fixed seed gives the same 5000 bytes on every run; they are compared byte for byte
        // after the download.
        new Random(1).nextBytes(picture);
        File file = new File(app.getCacheDir(), "drawing.png");
        Files.write(file.toPath(), picture);
        String params = "{\"filePath\":\"" + file + "\",\"module\":\"paint\",\"fileType\":\"png\"}";
        Cocos2dxJavascriptJavaBridge.callStaticMethod(BINDING, "execute", EXECUTE, "uploadFileToCos", params, "up_1");
        String answer = waitFor(scripts, "window.up_1(");
        // The answer's JSON escapes slashes, so the URL prefix is matched in its escaped form.
        assertTrue(answer, answer.contains("\"code\":0") && answer.contains("https:\\/\\/files.example\\/cos\\/paint\\/"));
        List<String> progress = scripts.lines("window.up_1_p(");
        // The last progress report must show all 5000 bytes sent, with none remaining.
        String last = progress.get(progress.size() - 1);
        assertTrue(last, last.contains("\"remainingBytes\":0") && last.contains("\"totalBytes\":5000"));
        // Pulls the url field out of the answer and turns each \/ back into /, so the URL can be
        // fetched directly.
        String url = answer.replaceAll(".*\"url\":\"([^\"]*)\".*", "$1").replace("\\/", "/");
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(picture, readAll(in));
        }
        // Exactly one auth request for the game's upload, carrying the module name and the file's
        // length.
        assertEquals(1, gateway.requests("abcmouse.game.getUploadAuth", "\"module\":\"paint\"", "\"content_length\":5000").size());

        // an app caller hears progress as (current, total) and the URL; a store answering 503 is a failure
        CosUploader.uploadFile("abcmouse.game.getUploadAuth", "paint", file, "png", new Heard("upload"));
        // Only the folder part of the first URL, up to its last slash, has to match, not the file
        // name.
        assertTrue(AppStarter.runLooperUntil(() -> heard.stream().anyMatch(h -> h.startsWith("upload success "
                + url.substring(0, url.lastIndexOf('/') + 1))), 30000));
        // heard was empty before this upload, so its first entry is the first progress report:
        // 2048 of 5000 bytes.
        assertEquals("upload progress 2048/5000", heard.get(0));
        File down = new File(ServerLog.DIR, "files.example.down");
        // The empty marker file makes the files.example store answer 503. It is deleted in
        // finally, so later steps find the store working again.
        Files.write(down.toPath(), new byte[0]);
        try {
            Cocos2dxJavascriptJavaBridge.callStaticMethod(BINDING, "execute", EXECUTE, "uploadFileToCos", params, "up_2");
            answer = waitFor(scripts, "window.up_2(");
            // The failure reaches the game as eCode 1001, with the HTTP status in the message.
            assertTrue(answer, answer.contains("\"eCode\":1001") && answer.contains("HTTP 503"));
        } finally {
            down.delete();
        }

        // the game's download, and a missing file or no URL answered as a failure
        File dir = new File(app.getCacheDir(), "downloads");
        String clip = "https://assets.example/artwork/video/clip.mp4";
        Cocos2dxJavascriptJavaBridge.callStaticMethod(BINDING, "execute", EXECUTE, "downloadFileWithUrl",
                "{\"url\":\"" + clip + "\",\"savePath\":\"" + new File(dir, "clip.mp4") + "\"}", "dl_1");
        assertTrue(waitFor(scripts, "window.dl_1(").contains("\"code\":0"));
        // The saved file must be exactly as long as the stub file the server serves.
        assertEquals(new File("stubs/media/video/clip.mp4").length(), new File(dir, "clip.mp4").length());
        Cocos2dxJavascriptJavaBridge.callStaticMethod(BINDING, "execute", EXECUTE, "downloadFileWithUrl",
                "{\"url\":\"https://assets.example/artwork/none.mp4\",\"savePath\":\"" + new File(dir, "none.mp4") + "\"}", "dl_2");
        assertTrue(waitFor(scripts, "window.dl_2(").contains("\"eCode\":404"));
        Cocos2dxJavascriptJavaBridge.callStaticMethod(BINDING, "execute", EXECUTE, "downloadFileWithUrl", "{\"url\":\"\"}", "dl_3");
        // An empty URL, with no savePath at all, is answered with eCode -1.
        assertTrue(waitFor(scripts, "window.dl_3(").contains("\"eCode\":-1"));

        // a download the game asked for, joined by an app caller: both told
        Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abcmouse/downloader/ABCFileDownloader", "downloadFileWithUrl",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", TONE, "", dir + "/tone.wav", "");
        // The game asked for the same URL and path just before, with empty strings for the other
        // two arguments. Both the game's finish notice and this caller's success are expected.
        ABCFileDownloader.downloadFileWithUrl(TONE, "", dir + "/tone.wav", "", new Heard("joined"));
        waitFor(scripts, "window.filedownloader.onDownloadFinish('true','" + TONE + "'");
        assertTrue(AppStarter.runLooperUntil(() -> heard.contains("joined success " + TONE), 30000));

        // CDN racing on the configured domains: the one whose file is missing comes last
        CdnRacingUtil.startRacing2();
        // Racing runs in the background, so the looper runs until a winner is known for the TONE
        // URL.
        assertTrue("race", AppStarter.runLooperUntil(() -> CdnRacingUtil.findRacingCdn(TONE) != null, 30000));
        CdnBean best = CdnRacingUtil.findRacingCdn(TONE);
        // files.example has no tone.wav, so it must not win.
        assertNotEquals("files.example", best.getDomain());
        String race = AppStarter.tinylog();
        // The race log lists files.example twice, as items 4 and 5, at the end of the order.
        assertTrue(race, race.contains("item 4 :CdnBean{domain='files.example'") && race.contains("item 5 :CdnBean{domain='files.example'"));
        // a download rewritten to the winner (at its IP, if that won), reported at the next background
        ABCFileDownloader.downloadFileWithUrl(TONE, "", dir + "/raced.wav", "{\"priority\":3,\"req_type\":\"wav\"}", new Heard("raced"));
        // The raced download passes extra JSON with a priority and a request type. Although the
        // request goes to the winner, the callback still reports the original TONE URL.
        assertTrue(AppStarter.runLooperUntil(() -> heard.contains("raced success " + TONE), 30000));
        assertEquals(new File("stubs/media/sounds/tone.wav").length(), new File(dir, "raced.wav").length());
        // Going to the background sends the dc04469 report. Its cdn_url must name the winner's
        // domain, and its event_msg must be success.
        controller.pause().stop();
        assertTrue(AppStarter.runLooperUntil(() -> !gateway.requests("abcmouse.extra.dcreport", "dc04469",
                "\"cdn_url\":\"https:\\/\\/" + best.getDomain() + "\\/artwork\\/sounds\\/tone.wav\"", "\"event_msg\":\"success\"").isEmpty(), 30000));

        // the simple downloader, as the offline web packages use it
        SimpleDownloader.getInstance().download(clip, dir + "/simple", new SimpleDownloader.OnDownloadListener() {
            public void onDownloadSuccess(String path) { heard.add("simple " + path); }
            public void onDownloadFailed() { heard.add("simple failed"); }
            public void onDownloading(int progress) { }
        });
        // The listener gets the saved file's full path: the folder that was passed in, plus the
        // file name taken from the URL.
        assertTrue(AppStarter.runLooperUntil(() -> heard.contains("simple " + dir + "/simple/clip.mp4"), 30000));
    }

    /** Runs the main looper until the log has a line with all the parts (30 s at most); answers it. */
    private static String waitFor(ServerLog log, String... parts) throws Exception {
        assertTrue(String.join(" ", parts), AppStarter.runLooperUntil(() -> !log.lines(parts).isEmpty(), 30000));
        return log.lines(parts).get(0);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Loops until read stops returning bytes. A read of fewer than 8192 bytes is normal and
        // does not end the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** An upload's and a download's callback that notes what it hears. */
    private class Heard implements CosUploader.UploadCallback, ABCFileDownloader.DownloadCallback {
        private final String name;

        Heard(String name) {
            this.name = name;
        }

        /**
         * Only the upload caller's progress is noted, so download progress never lands in heard
         * and the check on its first entry holds.
         */
        public void onProgress(long currentSize, long totalSize) {
            if (name.equals("upload")) {
                heard.add(name + " progress " + currentSize + "/" + totalSize);
            }
        }

        public void onSuccess(String url, String json) {
            heard.add(name + " success " + url);
        }

        /**
         * onFail is the upload failure. onFailure, below, is the download failure and notes only
         * the code.
         */
        public void onFail(String errMsg) {
            heard.add(name + " failed " + errMsg);
        }

        public void onFailure(String url, String errorMsg, int errorCode) {
            heard.add(name + " failed " + errorCode);
        }
    }
}
