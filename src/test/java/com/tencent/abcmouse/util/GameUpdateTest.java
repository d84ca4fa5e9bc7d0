package com.tencent.abcmouse.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.GameScripts;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's asset bundles (ABHandler) and hot update (TinyHotUpdate) on the started app, against
 * the bundle and hot-update servers' stand-ins, and what the game is told through
 * window.TinyCocosAssetBundle and window.TinyCocosHotUpdate.
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class GameUpdateTest {
    private static final String S = "Ljava/lang/String;";
    private static final String AB = "com/tencent/abcmouse/util/assetbundle/ABHandler";
    private static final String HOT = "com/tencent/abcmouse/util/TinyHotUpdate";

    private final GameScripts scripts = new GameScripts();

    private static Object call(String cls, String method, String signature, Object... args) throws Exception {
        return Cocos2dxJavascriptJavaBridge.callStaticMethod(cls, method, signature, args);
    }

    private static void execute(String binding, String callback) throws Exception {
        call("com/tencent/abckit/binding/ABCBinding", "execute", "(" + S + S + S + ")I", binding, "{}", callback);
    }

    private static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void bundlesAreDownloadedWithTheirDependenciesAndHotPacksMergedThenRolledBack() throws Exception {
        File reports = new File("target/stub-server/update.example.txt");
        long reported = reports.length();
        File bundleReports = new File("target/stub-server/bundle-service.example.txt");
        long bundlesReported = bundleReports.length();
        AppStarter.start();

        // a bundle asked for: downloaded through the app's downloader, unzipped, its versions told
        call(AB, "requestAssetBundle", "(" + S + S + S + ")V", "shapes", "", "key");
        scripts.await(20000, "TinyCocosAssetBundle.onStartRequest('shapes','2')");
        // (the version asked for goes with the download's calls: none, the newest)
        scripts.await(20000, "TinyCocosAssetBundle.onStartDownloadAssetBundle('shapes','null','2')");
        String size = String.valueOf(new File("stubs/bundles/shapes/1.0.1.zip").length());
        scripts.await(20000, "TinyCocosAssetBundle.onDownloadProgress('shapes','null','2','" + size + "','" + size + "')");
        scripts.await(20000, "TinyCocosAssetBundle.onDownloadFinished('shapes','null','2')");
        String finish = scripts.await(20000, "TinyCocosAssetBundle.onFinishRequest('shapes','','2','");
        String versions = finish.substring(finish.indexOf("'2','") + 5, finish.lastIndexOf("')"));
        String path = new JSONArray(versions.replace("\\\"", "\"").replace("\\\\", "\\")).getJSONObject(0).getString("path");
        assertEquals("window.shapes = \"1.0.1\";\n", read(new File(path, "index.js")));

        // a dependency loaded before comes with the bundle, and is not downloaded again
        call(AB, "preDownloadAssetBundle", "(" + S + S + ")V", "numbers", "key");
        scripts.await(20000, "TinyCocosAssetBundle.onFinishRequest('numbers','','1','");
        GameScripts letters = new GameScripts();
        call(AB, "requestAssetBundle", "(" + S + S + S + ")V", "letters", "numbers", "key");
        String finished = scripts.await(20000, "TinyCocosAssetBundle.onFinishRequest('letters','[");
        assertTrue(finished, finished.contains("assetBundleId\\\":\\\"numbers") && finished.contains("1.0.0"));
        assertFalse(letters.text().contains("onStartDownloadAssetBundle('numbers'"));

        // a version that failed to load three times is not offered again; each result is reported
        for (int i = 0; i < 3; i++) {
            call(AB, "loadAssetBundleResult", "(" + S + S + S + S + ")V", "colors", "1.0.0", "0", "scene failed");
        }
        GameScripts colors = new GameScripts();
        call(AB, "requestAssetBundle", "(" + S + S + S + ")V", "colors", "", "key");
        scripts.await(20000, "TinyCocosAssetBundle.onFinishRequest('','','2','')");
        assertFalse(colors.text().contains("onStartDownloadAssetBundle('colors'"));
        assertTrue(AppStarter.runLooperUntil(() -> read(bundleReports).substring((int) bundlesReported).contains("scene failed"), 10000));

        // the server's bundle list tells which bundles the app supports
        call(AB, "getAllSupportBundle", "(" + S + ")V", "key");
        assertTrue(AppStarter.runLooperUntil(() -> (Boolean) call(AB, "isSupportAssetBundle", "(" + S + ")Z", "colors"), 10000));
        assertEquals(false, call(AB, "isSupportAssetBundle", "(" + S + ")Z", "planets"));

        // hot packs: the check shows the game's update dialog, its answer merges the pack
        File remote = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tinyFix/remote-asset");
        for (String version : new String[]{"1", "2"}) {
            call(HOT, "checkHotUpdate", "(" + S + ")V", "key");
            String dialog = scripts.await(20000, "TinyCocosHotUpdate.showUpdateDialog('");
            String pack = dialog.substring(dialog.indexOf("('") + 2, dialog.lastIndexOf("')"));
            call(HOT, "update", "(" + S + ")V", pack);
            scripts.await(20000, "TinyCocosHotUpdate.onMergeFinished()");
            scripts.await(20000, "TinyCocosHotUpdate.restartGame()");
            // the restarted game asks for its hot version
            execute("getHotVersion", "onHotVersion");
            scripts.await(10000, "window.onHotVersion(", "\"hotVersion\":\"" + version + "\"");
        }
        assertEquals("// hot pack 2\n", read(new File(remote, "main.js")));
        assertEquals("a1\n", read(new File(remote, "res/a.txt")));

        // a registered scene's 50th script exception within a minute rolls the pack back
        call(HOT, "importantSences", "(" + S + ")V", "[\"Main\"]");
        for (int i = 0; i < 49; i++) {
            call(HOT, "hotupJsException", "(" + S + S + ")V", "Other", "base");
            call(HOT, "hotupJsException", "(" + S + S + ")V", "Main", "base");
        }
        assertFalse(scripts.text().contains("restartGame"));
        call(HOT, "hotupJsException", "(" + S + S + ")V", "Main", "base");
        scripts.await(20000, "TinyCocosHotUpdate.restartGame()");
        assertEquals("// hot pack 1\n", read(new File(remote, "main.js")));
        execute("getHotVersion", "onHotVersion");
        scripts.await(10000, "window.onHotVersion(", "\"hotVersion\":\"1\"");
        // and the server hears of it
        assertTrue(AppStarter.runLooperUntil(() -> read(reports).substring((int) reported).matches("(?s).*fromVersion=2&[^\\n]*type=3.*"), 10000));
    }
}
