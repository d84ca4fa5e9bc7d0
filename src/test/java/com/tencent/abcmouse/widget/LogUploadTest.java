package com.tencent.abcmouse.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.websocket.TinyChannelManager;
import com.tencent.tinylogPb.PbTinylog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's logs uploaded on the started app: the game's and the app's calls, the binding
 * uploadTagLog, the server's push and its offline-log request; the zip of the asked range goes to
 * the presigned URL (over the HTTP route before the channel opens, over the channel after) and the
 * state is reported.
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class LogUploadTest {
    private static final String LOG = "com/tencent/abcmouse/widget/LogUploaderUtils";
    private static final File SERVER = new File("target/stub-server");
    private static final File UPLOADS = new File(SERVER, "logs.example.txt");

    private long uploadsSeen = UPLOADS.length();

    /** Waits for the next upload to the presigned URL with these parts; answers its line. */
    private String awaitUpload(String... parts) throws Exception {
        String[] found = new String[1];
        assertTrue("upload with " + String.join(", ", parts), AppStarter.runLooperUntil(() -> {
            String text = read(UPLOADS);
            int start = (int) Math.min(uploadsSeen, text.length());
            for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
                String line = text.substring(start, end);
                boolean all = true;
                for (String part : parts) {
                    all &= line.contains(part);
                }
                if (all) {
                    found[0] = line;
                    uploadsSeen = end + 1;
                    return true;
                }
            }
            return false;
        }, 30000));
        return found[0];
    }

    private static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The text of the zip that an upload line names, as the store keeps it. */
    private static String zipText(String line) throws Exception {
        File zip = new File(SERVER, "logs.example/" + line.split(" ")[1].substring("/tinylog/upload/".length()));
        StringBuilder text = new StringBuilder();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                try (InputStream in = file.getInputStream(entry)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    text.append(out.toString("UTF-8"));
                }
            }
        }
        return text.toString();
    }

    private static int execute(String method, String params) throws Exception {
        return (Integer) Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abckit/binding/ABCBinding", "execute",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", method, params, "cb");
    }

    @Test
    public void logsOfTheAskedRangeReachThePresignedUrlAndTheirStateIsReported() throws Exception {
        AppStarter.start();
        String marker = "upload me " + UUID.randomUUID();
        Logger.info("LogUploadTest", marker);
        long states = new File(SERVER, "cgi-proxy.example.txt").length();

        // before the user agrees there is no channel: the zip goes over the HTTP route
        Cocos2dxJavascriptJavaBridge.callStaticMethod(LOG, "uploadLog", "(Ljava/lang/String;I)V", "42", 1);
        String http = awaitUpload("PUT /tinylog/upload/1000469/android/42/", "path=http", " 200");
        assertTrue(zipText(http).contains("LogUploadTest:" + marker));
        String key = http.split(" ")[1].substring("/tinylog/upload/".length());
        assertTrue(AppStarter.runLooperUntil(() -> read(new File(SERVER, "cgi-proxy.example.txt")).substring((int) states).contains("report_state {\"logFileName\":\"" + key.replace("/", "\\/")), 10000));

        // the user agrees: the channel opens, and uploads go over it, with their tags
        execute("PrivacyAuthorized", "{}");
        assertTrue(AppStarter.runLooperUntil(() -> TinyChannelManager.getChannel() != null
                && TinyChannelManager.getChannel().isConnected(), 30000));
        execute("uploadTagLog", "{\"tag\":\"lesson\"}");
        String tagged = awaitUpload("PUT /tinylog/upload/1000469/android/0/", "tag=lesson", "path=tiny", " 200");
        assertTrue(zipText(tagged).contains("LogUploadTest:" + marker));
        assertTrue(AppStarter.runLooperUntil(() -> AppStarter.tinylog().contains("uploader:upload callback success"), 10000));

        // the server's push asks for a time range
        long now = System.currentTimeMillis();
        byte[] push = PbTinylog.LogPush.newBuilder().setTLeft(now - 60000).setTRight(now + 60000).build().toByteArray();
        HttpURLConnection connection = (HttpURLConnection) new URL("https://online.socket.example/ws/socket.io").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Tiny-Frame", "push");
        connection.setRequestProperty("X-Tiny-Cmd", "tiny.log.upload");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(push);
        }
        assertEquals(200, connection.getResponseCode());
        assertTrue(zipText(awaitUpload("PUT /tinylog/upload/1000469/android/0/", " 200")).contains("LogUploadTest:" + marker));

        // once a user is logged in, the server's request for the offline log (the last hour) is met
        Cocos2dxLocalStorage.setItem("login.masterid", "10001");
        Cocos2dxJavascriptJavaBridge.callStaticMethod(LOG, "uploadOfflineLog", "(Ljava/lang/String;)V", "get");
        assertTrue(zipText(awaitUpload("PUT /tinylog/upload/1000469/android/10001/", " 200")).contains("LogUploadTest:" + marker));

        // the presigned store down: the upload falls back to the HTTP route, which tries again
        File down = new File(SERVER, "logs.example.down");
        down.createNewFile();
        try {
            execute("uploadTagLog", "{\"tag\":\"retry\"}");
            awaitUpload("PUT /tinylog/upload/1000469/android/0/", "path=tiny", " 503");
            awaitUpload("PUT /tinylog/upload/1000469/android/0/", "path=http", " 503");
        } finally {
            down.delete();
        }

        // the game's own copy: the packed logs of the last hour shared through the chosen app
        Cocos2dxJavascriptJavaBridge.callStaticMethod(LOG, "sendLog", "(Ljava/lang/String;I)V", "42", 1);
        AppStarter.runLooperUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> segments = zip.getPathSegments();
        assertTrue(zip.toString(), segments.get(segments.size() - 1).endsWith("-tinylog.zip"));
        // or a log file of the app's, picked in the file dialog, shared as a copy named for the user
        File log = new File(StoragePaths.getDataDir(), "abc.app.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "a line\n".getBytes(StandardCharsets.UTF_8));
        Cocos2dxJavascriptJavaBridge.callStaticMethod(LOG, "sendLog", "(Ljava/lang/String;)V", "42");
        AppStarter.runLooperUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 10000);
        ListView files = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (String.valueOf(files.getAdapter().getItem(i)).contains("abc.app.log")) {
                files.performItemClick(null, i, i);
            }
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent copy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(copy.getParcelableExtra(Intent.EXTRA_STREAM).toString().matches(".*/42_[^/]*_abc\\.app\\.log"));
    }
}
