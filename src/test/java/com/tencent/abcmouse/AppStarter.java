package com.tencent.abcmouse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;
import com.tencent.abcmouse.websocket.TinyChannelManager;
import com.tencent.tinylogsdk.TinylogSdk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of the app's start under Robolectric, for StartApp and the tests that run on the
 * started app. Robolectric has already created the manifest's Application (ABCApp, whose Tinker
 * stand-in runs ABCApplicationLike) before a test begins; start() then launches the manifest's
 * launcher activity as the system does and runs the main looper. The app's classes keep their
 * state in static fields, as in one process: a test class that starts the app is marked
 * {@code @Category(AppStarter.StartedApp.class)} and surefire runs it in a JVM of its own; one
 * start per class.
 */
public final class AppStarter {
    /** The category of the test classes that start the app (see pom.xml, execution started-app). */
    public interface StartedApp {
    }

    private AppStarter() {
    }

    /** Launches the launcher activity (AppActivity) to resumed and runs the main looper. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start() throws Exception {
        // The host's MediaPlayer decodes nothing: it is told how long media plays (1 s here).
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> activity = (Class<T>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activity, launcher).setup();
        runLooper(200);
        return controller;
    }

    /** start(), then the game's privacy consent (PrivacyAuthorized) and the channel's connection. */
    public static <T extends Activity> ActivityController<T> startConnected() throws Exception {
        ActivityController<T> controller = start();
        Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abckit/binding/ABCBinding", "execute",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", "PrivacyAuthorized", "{}", "cb");
        if (!runLooperUntil(() -> TinyChannelManager.getChannel() != null && TinyChannelManager.getChannel().isConnected(), 30000)) {
            throw new AssertionError("the channel did not connect");
        }
        return controller;
    }

    /** The lines the app has written to its tinylog file logger ("TinyFileLogger") so far. */
    public static String tinylog() throws Exception {
        StringBuilder text = new StringBuilder();
        File[] files = new File(TinylogSdk.getFileLogger(ABCApplicationLike.FILELOGGER).getConfig().logDir).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().startsWith("tinylog_")) {
                    text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                }
            }
        }
        return text.toString();
    }

    /** Runs the main looper for about that many milliseconds of real time (work of other threads lands there). */
    public static void runLooper(long millis) throws Exception {
        runLooperUntil(() -> false, millis);
    }

    /** Runs the main looper until done says so or timeoutMillis pass; answers done's last word. */
    public static boolean runLooperUntil(Callable<Boolean> done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.call()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(10);
        }
    }
}
