package com.tencent.abcmouse.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.TextView;

import com.codezjx.andlinker.a_2;
import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.GameScripts;
import com.tencent.abcmouse.R;
import com.tencent.abcmouse.ipc.MainRemoteService;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;
import com.tencent.abcmouse.tinkerhotfix.ABCTinkerResultService;
import com.tencent.abcmouse.tinkerhotfix.ABCTinkerTestActivity;
import com.tencent.abcmouse.video.ArmVideoActivity;
import com.tencent.abcmouse.websocket.TinyChannelManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * On the started app: Tinker patches applied from the game (ABCTinkerUtils) and its test screen,
 * the log test screen (OpenDialogTestActivity), the game's activity reports (MtaReportActivity),
 * the cocos version answered to the app's other processes (MainRemoteService), a painting trimmed
 * and uploaded (FileShareUtils), and the King Card state reaching the video screen.
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class TestScreensTest {
    private static final String S = "Ljava/lang/String;";
    private static final String TINKER = "com/tencent/abcmouse/tinkerhotfix/ABCTinkerUtils";

    private final Application app = RuntimeEnvironment.getApplication();
    private final GameScripts scripts = new GameScripts();

    private static Object call(String cls, String method, String signature, Object... args) throws Exception {
        return Cocos2dxJavascriptJavaBridge.callStaticMethod(cls, method, signature, args);
    }

    /** The next activity the app started, of that class. */
    private Intent started(Class<?> activity) throws Exception {
        Intent[] found = new Intent[1];
        assertTrue(activity.getName(), AppStarter.runLooperUntil(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                found[0] = activity.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()) ? next : null;
            }
            return found[0] != null;
        }, 10000));
        return found[0];
    }

    /** A patch as Tinker takes it: a zip holding its package config. */
    private static File patch(File file, String config) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            ZipEntry entry = new ZipEntry("assets/package_meta.txt");
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write(config.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Runs the result service with the patch result that Tinker started it with; answers the game's callback. */
    private String patchResult() throws Exception {
        Intent[] result = new Intent[1];
        assertTrue(AppStarter.runLooperUntil(() -> (result[0] = shadowOf(app).getNextStartedService()) != null, 10000));
        assertEquals(ABCTinkerResultService.class.getName(), result[0].getComponent().getClassName());
        Robolectric.buildService(ABCTinkerResultService.class, result[0]).create().startCommand(0, 1);
        return scripts.await(10000, "TinkerHotfixUtils.tinkerPatchUpdateCallback(");
    }

    @Test
    public void patchesTestScreensReportsAndTheOtherProcessesAnswers() throws Exception {
        AppStarter.start();

        // Tinker: the id of the running code, the test screen, a patch from the game's folder
        String versionId = (String) call(TINKER, "getTinkerId", "()" + S);
        assertTrue(versionId, versionId.startsWith("tinker_id_") && versionId.endsWith("base"));
        call(TINKER, "startABCTinkerTestActivity", "()V");
        ABCTinkerTestActivity screen = Robolectric.buildActivity(ABCTinkerTestActivity.class, started(ABCTinkerTestActivity.class)).setup().get();
        assertEquals("before tinker hotfix", ((TextView) screen.findViewById(R.id.tinker_test_text)).getText().toString());
        File folder = new File(app.getExternalFilesDir(null), "patches");
        folder.mkdirs();
        patch(new File(folder, "fix.patch"), "patchVersion=1\nNEW_TINKER_ID=tinker_id_fix1");
        call(TINKER, "applyPatch", "(" + S + S + ")V", folder.getPath(), "fix.patch");
        assertTrue(patchResult().contains("('true')"));
        assertFalse("the raw patch goes once stored", new File(folder, "fix.patch").exists());
        // the same patch again is refused, and so is a path with none
        call(TINKER, "applyPatch", "(" + S + S + ")V", patch(new File(folder, "again.patch"), "patchVersion=1\nNEW_TINKER_ID=tinker_id_fix1").getPath(), "again.patch");
        assertTrue(patchResult().contains("('false')"));
        call(TINKER, "applyPatch", "(" + S + S + ")V", new File(folder, "none.patch").getPath(), "none.patch");
        assertTrue(scripts.await(10000, "TinkerHotfixUtils.tinkerPatchUpdateCallback(").contains("('false')"));

        // the log test screen: a log file of the app's picked in the file dialog goes to the share window
        File log = new File(StoragePaths.getDataDir(), "abc.app.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "a line\n".getBytes(StandardCharsets.UTF_8));
        OpenDialogTestActivity logs = Robolectric.buildActivity(OpenDialogTestActivity.class).setup().get();
        logs.findViewById(R.id.button_openfile).performClick();
        ListView entries = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        int index = -1;
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            index = String.valueOf(entries.getAdapter().getItem(i)).contains("abc.app.log") ? i : index;
        }
        entries.performItemClick(null, index, index);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(share.isShowing());
        assertEquals("选择发送方式", shadowOf(share).getTitle().toString());
        // and its notification
        logs.findViewById(R.id.button_notify).performClick();
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("您的ABCmouse即将到期", shadowOf(notice).getContentTitle().toString());
        assertTrue(notice.contentIntent != null);

        // the user agrees: the channel, the reports and the King Card check start
        call("com/tencent/abckit/binding/ABCBinding", "execute", "(" + S + S + S + ")I", "PrivacyAuthorized", "{}", "cb");
        assertTrue(AppStarter.runLooperUntil(() -> TinyChannelManager.getChannel() != null
                && TinyChannelManager.getChannel().isConnected(), 30000));

        // the game's activity reports reach the report SDK
        call("com/tencent/abcmouse/report/MtaReportActivity", "reportStartActivity", "(" + S + S + S + S + S + S + S + S + S + ")V",
                "content", "video", "1001", "module", "resource", "2", "3", "title", "android");
        call("com/tencent/abcmouse/report/MtaReportActivity", "reportEndActivity", "(" + S + ")V", "1");
        File events = new File(app.getFilesDir(), "beacon/events.jsonl");
        assertTrue(AppStarter.runLooperUntil(() -> events.exists() && new String(Files.readAllBytes(events.toPath()),
                StandardCharsets.UTF_8).contains("EndActivityReport"), 10000));
        assertTrue(new String(Files.readAllBytes(events.toPath()), StandardCharsets.UTF_8).contains("StartActivityReport"));

        // the app's other processes ask the main one for the game's cocos version
        call("com/tencent/abcmouse/cocosbridge/CommonBridge", "setCocosVersion", "(" + S + ")V", "2.4.9");
        IBinder binder = Robolectric.buildService(MainRemoteService.class).create().get().onBind(new Intent(app, MainRemoteService.class));
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeString("com.tencent.abcmouse.ipc.IMainRemoteService");
        data.writeString("getCocosVersion");
        data.writeArray(new Object[0]);
        binder.transact(a_2.CALL, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        assertEquals("2.4.9", reply.readValue(getClass().getClassLoader()));

        // a painting of the game's, trimmed of its black border and uploaded; the game is told
        File painting = new File(app.getCacheDir(), "painting.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        for (int x = 10; x < 30; x++) {
            for (int y = 5; y < 25; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        try (FileOutputStream out = new FileOutputStream(painting)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        call("com/tencent/abcmouse/util/FileShareUtils", "trimAndUploadImage", "(" + S + S + S + S + ")V",
                painting.getPath(), "1001", "77", "20001");
        scripts.await(30000, "window.Painting.uploadCallback(");
        assertFalse(painting.exists());
        // a painting of one thin line is trimmed to it and uploaded too
        bitmap.eraseColor(Color.BLACK);
        for (int x = 10; x < 30; x++) {
            bitmap.setPixel(x, 12, Color.RED);
        }
        try (FileOutputStream out = new FileOutputStream(painting)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        call("com/tencent/abcmouse/util/FileShareUtils", "trimAndUploadImage", "(" + S + S + S + S + ")V",
                painting.getPath(), "1001", "77", "20002");
        scripts.await(30000, "window.Painting.uploadCallback(");
        assertFalse(painting.exists());

        // the King Card state, told at start, reaches a video screen opened later, a null state after it changing nothing
        ABCApplicationLike.getInstance().onChanged(null);
        Intent video = new Intent(app, ArmVideoActivity.class).putExtra("KEY_VIDEO_URL", "https://assets.example/artwork/video/clip.mp4");
        Robolectric.buildActivity(ArmVideoActivity.class, video).setup();
        assertTrue(AppStarter.runLooperUntil(() -> AppStarter.tinylog().contains("kingcard negative"), 10000));
    }
}
