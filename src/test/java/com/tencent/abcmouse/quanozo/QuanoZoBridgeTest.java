/*
 * Exercises the game's reader bindings through the ABCBinding execute entry: init with a book
 * root, an open of an unpaid book and of a bought one, and the full-screen question. The package
 * signature and android id are set before the app starts. The book root is a temporary folder,
 * where the zips are written before the open call unpacks them. Answers are read from the scripts
 * the game receives, waiting on each callback name. The unpack listener is also driven directly,
 * and the screen qualifiers are switched for the full-screen check.
 */
package com.tencent.abcmouse.quanozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.provider.Settings;

import com.quanozo.saassdk.EllaReaderActivity;
import com.quanozo.saassdk.EllaReaderApi;
import com.quanozo.saassdk.IDecompressionListener;
import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.GameScripts;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The game's reader calls (bindings quanoZoInit, quanoZoOpen, isFullScreen) on the started app. */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class QuanoZoBridgeTest {
    /**
     * Serves as the reader's rootPath: book zips are written into it and unpacked there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Calls the binding's execute as the game does, with params sent as a JSON string; the int
     * result is unboxed from the bridge's Object.
     */
    private static int execute(String method, JSONObject params, String callback) throws Exception {
        return (Integer) Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abckit/binding/ABCBinding", "execute",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", method, params.toString(), callback);
    }

    @Test
    public void theRentOrderIsRefusedAndAPurchasedBookIsUnpackedReadAndItsExitAnswered() throws Exception {
        // as on a device: the package is signed and the device has an android id
        Application app = RuntimeEnvironment.getApplication();
        // The signature array is replaced on the package info the package manager hands out,
        // before the app starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082")};
        Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, "5f2b8c1d9e0a7364");
        ActivityController<Activity> game = AppStarter.start();
        GameScripts scripts = new GameScripts();
        // rootPath is the temporary folder; the later opens look for the book files there.
        execute("quanoZoInit", new JSONObject().put("rootPath", folder.getRoot().getPath()), "onInit");

        // not bought on this device: the rent order goes to the billing check, which refuses
        execute("quanoZoOpen", new JSONObject().put("bookCode", "B1").put("sign", "s1|s2"), "onOpen");
        // The unpaid open answers with code 1; the message is shown if the callback does not come
        // within 10000 ms.
        assertTrue(scripts.await(10000, "window.onOpen(", "unpaid: no order service here").contains("\"code\":1"));

        // bought on this device: the book's zip is unpacked and the reader opens on it
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "B2.zip")))) {
            // The entries are empty; only their layout matters, and it is checked after unpacking.
            for (String name : new String[]{"Iphone1334/json.txt", "Iphone1334/page/page1.jpg", "Iphone1334/page/page2.jpg"}) {
                zip.putNextEntry(new ZipEntry(name));
            }
        }
        String device = EllaReaderApi.getInstance().getDeviceId(game.get());
        // The params carry a key equal to the device id, set to true, for the
        // bought-on-this-device case; the answer echoes that key.
        execute("quanoZoOpen", new JSONObject().put("bookCode", "B2").put("sign", "s1|s2").put(device, true), "onRead");
        Intent[] reader = new Intent[1];
        // Each started activity is taken from the shadow queue, and only one aimed at
        // EllaReaderActivity is kept; others are skipped, for up to 10000 ms.
        assertTrue(AppStarter.runLooperUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && EllaReaderActivity.class.getName().equals(next.getComponent().getClassName())) {
                reader[0] = next;
            }
            return reader[0] != null;
        }, 10000));
        // B2.zip was unpacked into B2 under the root, keeping the entry paths.
        assertTrue(new File(folder.getRoot(), "B2/Iphone1334/page/page2.jpg").exists());
        ActivityController<EllaReaderActivity> screen = Robolectric.buildActivity(EllaReaderActivity.class, reader[0]).setup();
        // Runs the looper so the reader's startup, and its toast, happen.
        AppStarter.runLooper(100);
        // the viewer's read permission is a licence check, refused here
        assertEquals("read permission refused: no licence service here", ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
        // Destroying the reader screen clears readerActive.
        assertFalse(EllaReaderApi.getInstance().readerActive);
        // The open's answer is checked after the reader screen is gone.
        assertTrue(scripts.await(10000, "window.onRead(").contains("\"" + device + "\":true"));

        // a book package whose name has no extension unpacks, and the listener hears so
        File plain = new File(folder.getRoot(), "B3");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(plain))) {
            zip.putNextEntry(new ZipEntry("Iphone1334/json.txt"));
        }
        // A CopyOnWriteArrayList holds what the listener hears; the loop below polls it until it
        // is non-empty.
        List<String> heard = new CopyOnWriteArrayList<>();
        // The unpack is driven directly, from a source file named B3 without an extension into a
        // separate destination folder.
        EllaReaderApi.getInstance().decompressionQuanoZo(game.get(), plain.getPath(), new File(folder.getRoot(), "B3-book").getPath(), new IDecompressionListener() {
            @Override
            public void onSuccess(String dest, String source, File result) {
                heard.add("success " + result);
            }

            @Override
            public void onFail(String dest, String source, int errorCode) {
                heard.add("fail " + errorCode);
            }
        });
        assertTrue(AppStarter.runLooperUntil(() -> !heard.isEmpty(), 10000));
        // Exactly one call is expected: a success whose result file is the source package, not the
        // destination.
        assertEquals("[success " + plain + "]", heard.toString());

        // full screen: wider than 16:9 (exactly 16:9 is not)
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-mdpi");
        execute("isFullScreen", new JSONObject(), "onScreen");
        assertTrue(scripts.await(10000, "window.onScreen(").contains("\"isFullScreen\":false"));
        RuntimeEnvironment.setQualifiers("w780dp-h360dp-land-mdpi");
        execute("isFullScreen", new JSONObject(), "onScreen");
        // The second question reuses the callback onScreen, and its answer must carry true.
        assertTrue(scripts.await(10000, "window.onScreen(").contains("\"isFullScreen\":true"));
    }
}
