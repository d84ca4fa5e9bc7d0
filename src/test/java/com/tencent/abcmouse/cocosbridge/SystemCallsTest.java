/*
 * Drives the game's native calls against a started app in one long test, checking each answer
 * against what the Robolectric shadows were set to or against what ended up on disk. The test
 * method runs its private steps in a fixed order: the boot-protection crash check comes first and
 * the network check comes last. Every call reaches the app through
 * Cocos2dxJavascriptJavaBridge.callStaticMethod, using slash-separated class paths and JNI-style
 * signatures, by way of call, callIn or execute. Asynchronous answers to the game are read from
 * the shared SentToGame. Files are made by write as zero-filled blocks of an exact size, so folder
 * sizes can be asserted in bytes.
 */
package com.tencent.abcmouse.cocosbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.SentToGame;
import com.tencent.abcmouse.network.INetworkListener;
import com.tencent.abcmouse.network.NetworkReceiver;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;
import com.tencent.abcmouse.util.PreferencesUtils;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The game's device, system, file and cache calls, the boot protection's cache clearing and the
 * network changes, on the started app.
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class SystemCallsTest {
    /**
     * Slash-separated class path, in the form callStaticMethod takes, of the class that holds most
     * of the game's calls.
     */
    private static final String BRIDGE = "com/tencent/abcmouse/cocosbridge/CommonBridge";

    /**
     * Set at the start of the test and read by the private steps it calls, so those steps only
     * work when called from there.
     */
    private Application app;
    private SentToGame game;

    @Test
    public void theGamesCallsAnswerFromTheDeviceFilesAndSettings() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Activity activity = AppStarter.start().get();
        game = new SentToGame();

        crashesAtStartClearTheCache();

        // device facts
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 6 GiB less 300 MiB is 5844 MiB, about 5.7 GB. getRam is expected to answer 6, so the
        // value is rounded rather than cut down to 5.
        memory.totalMem = 6L * 1024 * 1024 * 1024 - 300L * 1024 * 1024;
        // 1536 MiB free, and getAvailMemory answers 1536f, so it reports megabytes. With close to
        // 6 GB in total, isLowMachine is expected to answer false.
        memory.availMem = 1536L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(6, call("getRam", "()I"));
        assertEquals(1536f, call("getAvailMemory", "()F"));
        assertEquals(false, call("isLowMachine", "()Z"));
        // execute answers later by calling the named callback, cbHardware, in the game, and await
        // waits for that call to arrive.
        execute("getHardwareInfo", "{}", "cbHardware");
        assertTrue(game.await("cbHardware(").contains("\"SdkVersion\":\"" + Build.VERSION.SDK_INT + "\""));
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(versionName, call("getFullVersion", "()Ljava/lang/String;"));
        assertEquals("V1_AND_ABCMOUSE_3.0_1_YYB_D", call("getQUA", "()Ljava/lang/String;"));

        // system
        call("copyToClipboard", "(Ljava/lang/String;)V", "parent code 42");
        // The looper is run before the clipboard is read, as the copy is expected to happen on the
        // main thread.
        AppStarter.runLooper(100);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("parent code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("no app store", false, call("goAppShop", "()Z"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.xiaomi.market";
        store.activityInfo.name = "com.xiaomi.market.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + app.getPackageName())).addCategory(Intent.CATEGORY_DEFAULT), store);
        assertEquals(true, call("goAppShop", "()Z"));
        // The started intent is expected to be pinned to the package of the store that resolved.
        assertEquals("com.xiaomi.market", shadowOf(activity).getNextStartedActivity().getPackage());
        execute("toggleTdeConfig", "{\"tdeCacheResult\":\"tde-on\"}", "cbTde");
        assertEquals("tde-on", PreferencesUtils.getString(CommonBridge.TDE_CONFIG, ""));
        call("abcLog", "(ILjava/lang/String;Ljava/lang/String;)V", 0, "GameScene", "the scene fell over");
        // The log write is asynchronous, so the looper runs until the tiny log holds the message,
        // for 5 s at most.
        assertTrue(AppStarter.runLooperUntil(() -> AppStarter.tinylog().contains("the scene fell over"), 5000));

        // files
        File dir = new File(app.getExternalFilesDir(null), "game");
        File kept = write(new File(dir, "kept.txt"), 10);
        File first = write(new File(dir, "first.txt"), 10);
        File second = write(new File(dir, "second.txt"), 10);
        // deleteFiles takes a JSON array of paths. This object is not one, even though it has a
        // path field, so kept.txt stays.
        call("deleteFiles", "(Ljava/lang/String;)V", "{\"path\":\"" + kept + "\"}");
        assertTrue("not a list: nothing deleted", kept.exists());
        // The paths are quoted into the JSON array without escaping, which works only while they
        // contain no quotes or backslashes.
        call("deleteFiles", "(Ljava/lang/String;)V", "[\"" + first + "\",\"" + second + "\"]");
        assertFalse(first.exists() || second.exists());
        assertTrue(kept.exists());
        // (the host's MediaStore can't decode pictures: only the calls without one are tried here)
        File album = new File(StoragePaths.getImageDir(app));
        // Both save calls get a path that was never written, so neither has a picture to store.
        call("saveImgToAlbum", "(Ljava/lang/String;)V", new File(dir, "missing.png").getPath());
        assertFalse("no picture, nothing saved", album.exists() && album.list().length > 0);
        call("saveLocalImageToGallery", "(Ljava/lang/String;)V", new File(dir, "missing.png").getPath());
        game.await("ImageDownloader.onFailed('" + new File(dir, "missing.png").getPath() + "')");

        // the game's image cache: the size of a folder, and the files to drop for room
        write(new File(dir, "old.txt"), 30);
        // first.txt and second.txt are gone, so the folder holds old.txt's 30 bytes plus
        // kept.txt's 10, which makes 40. The second argument, 7, is echoed back beside the size.
        callIn("com/tencent/abcmouse/util/ImgCacheManager", "getDirectoryFileSize", "(Ljava/lang/String;Ljava/lang/String;)V", dir.getPath(), "7");
        game.await("ABCCacheManager.onQueryDirSize('40', '7')");
        // A folder that does not exist is reported as size 0, with its own echoed id, 9.
        callIn("com/tencent/abcmouse/util/ImgCacheManager", "getDirectoryFileSize", "(Ljava/lang/String;Ljava/lang/String;)V", new File(dir, "none").getPath(), "9");
        game.await("ABCCacheManager.onQueryDirSize('0', '9')");
        // kept.txt is passed as the name to keep and 8 as the echoed id. old.txt is expected to be
        // the only name answered, followed by a comma.
        callIn("com/tencent/abcmouse/util/ImgCacheManager", "deleteOldFileOfDirectory",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", dir.getPath(), "kept.txt", "8", "100");
        game.await("ABCCacheManager.onQueryElimteFiles('old.txt,','8')");

        networkChangesReachTheListenersAndTheGame();
    }

    /**
     * Five crashes within 10 s of the start: the boot protection clears the cache. The start under
     * the host can take longer than that window, so the boot protection is made anew, as at a start.
     */
    private void crashesAtStartClearTheCache() throws Exception {
        Constructor<?> bootProtection = Class.forName("com.tencent.abcmouse.tinkerhotfix.BootProtection").getDeclaredConstructor();
        bootProtection.setAccessible(true);
        Field field = ABCApplicationLike.class.getDeclaredField("abcBootProtection");
        field.setAccessible(true);
        // Both the private constructor and the private field need setAccessible. The new instance
        // replaces the one held by the live ApplicationLike.
        field.set(ABCApplicationLike.getInstance(), bootProtection.newInstance());
        // 2 MiB of zeros makes the cache size non-zero before the crash, so the later drop below
        // 0.1 shows that the clearing happened.
        File cached = write(new File(app.getCacheDir(), "scene/level1.bin"), 2 * 1024 * 1024);
        assertNotEquals("0", callIn("com/tencent/abcmouse/cocosbridge/CacheManager", "getCacheSize", "()Ljava/lang/String;"));
        File counter = new File(StoragePaths.getGlobalExternalDir() + "ABCBootProtectionCounter");
        // FileWriter.write(int) writes one character with code 4, not the text "4". The crash
        // below then brings the count to five.
        try (FileWriter out = new FileWriter(counter)) {
            out.write(4);
        }
        // An uncaught exception on its own thread goes to the default uncaught-exception handler
        // on that same thread, so join returns only after the handler has run, and the test thread
        // does not fail.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash at start");
        });
        crash.start();
        crash.join();
        // (the clearing waits its turn among the app's background tasks)
        assertTrue("cache cleared", AppStarter.runLooperUntil(() -> !cached.exists(), 30000));
        // (the counter, in the cache too, is set back to 0 or goes with it)
        assertTrue(Float.parseFloat((String) callIn("com/tencent/abcmouse/cocosbridge/CacheManager", "getCacheSize", "()Ljava/lang/String;")) < 0.1f);
    }

    private void networkChangesReachTheListenersAndTheGame() throws Exception {
        // Filled by the listener below. The final check expects exactly one enable followed by one
        // disable.
        List<String> heard = new ArrayList<>();
        NetworkReceiver.addNetworkListener(new INetworkListener() {
            @Override
            public void onNetworkEnable() {
                heard.add("enable");
            }

            @Override
            public void onNetworkDisable() {
                heard.add("disable");
            }
        });
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network. The broadcast that follows makes the receiver report
        // network 1 to the game and call onNetworkEnable.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        game.await("on_network_change {\"network\":1}");
        // Having no active network at all counts as disconnected: the game gets network 0 and the
        // listener gets onNetworkDisable.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        game.await("on_network_change {\"network\":0}");
        assertEquals("[enable, disable]", heard.toString());
    }

    /**
     * The asserts compare the result with boxed 6, 1536f and false, so they rely on the answer
     * being an Integer, Float or Boolean that matches the signature's return type.
     */
    private static Object call(String method, String signature, Object... args) throws Exception {
        return callIn(BRIDGE, method, signature, args);
    }

    private static Object callIn(String cls, String method, String signature, Object... args) throws Exception {
        return Cocos2dxJavascriptJavaBridge.callStaticMethod(cls, method, signature, args);
    }

    /**
     * Passes the action name, its JSON params and the name of the callback the answer goes to. The
     * int it returns is not checked.
     */
    private static void execute(String method, String params, String callback) throws Exception {
        callIn("com/tencent/abckit/binding/ABCBinding", "execute",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", method, params, callback);
    }

    /**
     * Creates any missing parent folders, then writes size zero bytes, replacing a file that is
     * already there.
     */
    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }
}
