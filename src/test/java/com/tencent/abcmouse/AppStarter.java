package com.tencent.abcmouse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;
import com.tencent.abcmouse.websocket.TinyChannelManager;
import com.tencent.tinylogsdk.TinylogSdk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.xmlpull.v1.XmlPullParser;

/**
 * The host's part of the app's start under Robolectric, for StartApp and the tests that run on the
 * started app. Robolectric has already created the manifest's Application (ABCApp, whose Tinker
 * stand-in runs ABCApplicationLike) before a test begins; start() then grants what install grants,
 * launches the manifest's launcher activity as the system does and runs the main looper;
 * showScreens() opens the screens the app starts. The app's classes keep their state in static
 * fields, as in one process: a test class that starts the app is marked
 * {@code @Category(AppStarter.StartedApp.class)} and surefire runs it in a JVM of its own; one
 * start per class.
 */
public final class AppStarter {
    /** The category of the test classes that start the app (see pom.xml, execution started-app). */
    public interface StartedApp {
    }

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /** The screens open, the launcher's first, each over the one before it; and the start that opened each. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private static final Map<Activity, IntentForResult> openedBy = new HashMap<>();

    private AppStarter() {
    }

    /**
     * Sets the clock to the time of day, grants the manifest's permissions of normal protection as
     * install does (the dangerous ones wait for the app's requests), launches the launcher activity
     * (AppActivity) to resumed and runs the main looper.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start() throws Exception {
        // The host's MediaPlayer decodes nothing: it is told how long media plays (1 s here).
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A device's clock shows the time of day; the host's starts near 1970, and instrumented code
        // reads it (the tinylog SDK's packing of the last hours' files, which are named by the time).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        // the platform's permissions, which the host's PackageManager lacks, from the framework's manifest
        try (XmlResourceParser platform = Resources.getSystem().getAssets().openXmlResourceParser("AndroidManifest.xml")) {
            for (int event; (event = platform.next()) != XmlPullParser.END_DOCUMENT; ) {
                if (event == XmlPullParser.START_TAG && platform.getName().equals("permission")) {
                    PermissionInfo permission = new PermissionInfo();
                    permission.name = platform.getAttributeValue(ANDROID, "name");
                    permission.packageName = "android";
                    permission.protectionLevel = platform.getAttributeIntValue(ANDROID, "protectionLevel", PermissionInfo.PROTECTION_NORMAL);
                    shadowOf(packageManager).addPermissionInfo(permission);
                }
            }
        }
        for (String name : packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (packageManager.getPermissionInfo(name, 0).getProtection() == PermissionInfo.PROTECTION_NORMAL) {
                shadowOf(app).grantPermissions(name);
            }
        }
        Intent launcher = packageManager.getLaunchIntentForPackage(app.getPackageName());
        Class<T> activity = (Class<T>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activity, launcher).setup();
        screens.clear();
        screens.add(controller);
        runLooper(200);
        return controller;
    }

    /** The screen in front. */
    public static ActivityController<? extends Activity> front() {
        return screens.get(screens.size() - 1);
    }

    /**
     * The system's part with the activities the app started since the last call: each of the app's own
     * opens with its Intent over the screen in front (which pauses, and stops once it shows) and runs; a
     * screen that has finished closes and the one under it, which it was opened over, comes back, handed
     * its result where it was started for one. Answers the starts in their order (requestCode -1 where
     * no result was asked), each with the screen it opened (null for other apps' activities).
     */
    public static Map<IntentForResult, Activity> showScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        closeFinished();
        List<IntentForResult> starts = new ArrayList<>();
        for (IntentForResult start; (start = shadowOf(front().get()).getNextStartedActivityForResult()) != null; ) {
            shadowOf(app).getNextStartedActivity(); // the same start, kept in step
            starts.add(0, start);
        }
        Map<IntentForResult, Activity> opened = new LinkedHashMap<>();
        for (IntentForResult start : starts) {
            ActivityInfo info = start.intent.resolveActivityInfo(app.getPackageManager(), 0);
            opened.put(start, null);
            if (info == null || !info.packageName.equals(app.getPackageName())) {
                continue;
            }
            ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
            below.pause();
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(info.name).asSubclass(Activity.class), start.intent).setup();
            below.stop();
            screens.add(screen);
            openedBy.put(screen.get(), start);
            opened.put(start, screen.get());
            runLooper(500);
            closeFinished();
        }
        return opened;
    }

    private static void closeFinished() {
        while (screens.size() > 1 && front().get().isFinishing()) {
            ActivityController<? extends Activity> screen = screens.remove(screens.size() - 1);
            ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
            screen.pause();
            below.restart();
            IntentForResult start = openedBy.remove(screen.get());
            if (start.requestCode >= 0) {
                shadowOf(below.get()).receiveResult(start.intent, shadowOf(screen.get()).getResultCode(),
                        shadowOf(screen.get()).getResultIntent());
            }
            below.resume();
            screen.stop().destroy();
        }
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
