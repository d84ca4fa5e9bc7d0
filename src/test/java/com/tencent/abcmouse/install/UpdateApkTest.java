/*
 * Checks UpdateApk through the bridge on a started app. downloadApk fetches the package from the
 * local update server and notifies the game through DownloadApk.onEventNotify; when install is
 * set, it hands the file to the package installer through a content URI. tryInstallApk installs an
 * already downloaded package only when its md5 matches, and cancelDownload stops a running
 * download. The game's notices are read from a SentToGame, made anew before the cancelled
 * download.
 */
package com.tencent.abcmouse.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.SentToGame;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The game's APK update on the started app: the package from the local server, then the installer. */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class UpdateApkTest {
    private static final String UPDATE = "com/tencent/abcmouse/install/UpdateApk";
    private static final String APK = "https://update.example/apk/abcmouse-3.0.2.apk";
    /** The md5 of stubs/apk/abcmouse-3.0.2.apk, as the update's config would give it. */
    private static final String MD5 = "a6b9d6176b896f08a5803b184688eda5";

    @Test
    public void theApkIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStarter.start();

        SentToGame game = new SentToGame();
        download(APK, MD5, true);
        // Type 1 notices carry the progress and are matched by their start only. Type 2 comes
        // before the installer is started.
        game.await("DownloadApk.onEventNotify('{\"type\":1,\"progress\":");
        game.await("DownloadApk.onEventNotify('{\"type\":2}')");
        Intent install = awaitStartedActivity(app);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is served from the cache's apk folder through the app's file provider, and read
        // permission is granted so the installer can open it.
        assertEquals("content://com.tencent.abcmouse.fileprovider/cache/apk/abcmouse-3.0.2.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // the package on the device: installed only when its md5 is the given one
        call("tryInstallApk", APK, "0123456789abcdef0123456789abcdef");
        // A wrong md5 for the downloaded package brings up a toast and starts no installer.
        assertTrue(AppStarter.runLooperUntil(() -> "Apk文件异常,请到应用市场重新下载".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(shadowOf(app).getNextStartedActivity());
        call("tryInstallApk", APK, MD5);
        assertEquals(install.getData(), awaitStartedActivity(app).getData());
        // A URL that was never downloaded has no local file, which brings up a different toast.
        call("tryInstallApk", "https://update.example/apk/abcmouse-9.9.9.apk", MD5);
        assertTrue(AppStarter.runLooperUntil(() -> "Apk文件不存在".equals(ShadowToast.getTextOfLatestToast()), 5000));

        // a download the game cancels while it runs (the md5 unknown: the package is fetched again)
        game = new SentToGame();
        // install is false here, and with no md5 the earlier file cannot be matched.
        download(APK, "", false);
        game.await("DownloadApk.onEventNotify('{\"type\":1,\"progress\":");
        Cocos2dxJavascriptJavaBridge.callStaticMethod(UPDATE, "cancelDownload", "()V");
        game.await("DownloadApk.onEventNotify('{\"type\":4}')");
        assertTrue(!game.lines().contains("\"type\":2"));

        // no such package on the server
        download("https://update.example/apk/abcmouse-9.9.9.apk", "", false);
        // A package the server does not have is reported as type 0.
        game.await("DownloadApk.onEventNotify('{\"type\":0}')");
    }

    private static void download(String url, String md5, boolean install) throws Exception {
        Cocos2dxJavascriptJavaBridge.callStaticMethod(UPDATE, "downloadApk", "(Ljava/lang/String;Ljava/lang/String;Z)V", url, md5, install);
    }

    private static void call(String method, String url, String md5) throws Exception {
        Cocos2dxJavascriptJavaBridge.callStaticMethod(UPDATE, method, "(Ljava/lang/String;Ljava/lang/String;)V", url, md5);
    }

    private static Intent awaitStartedActivity(Application app) throws Exception {
        // A one-slot array lets the lambda hand back the intent it polled, since
        // getNextStartedActivity takes that intent off the queue.
        Intent[] started = new Intent[1];
        assertTrue("installer", AppStarter.runLooperUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
        return started[0];
    }
}
