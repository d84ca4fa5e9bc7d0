package com.tencent.abcmouse.quanozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.quanozo.saassdk.EllaReaderActivity;
import com.quanozo.saassdk.EllaReaderApi;
import com.tencent.abckit.binding.Transfer;
import com.tencent.abckit.binding.TransferData;
import com.tencent.abcmouse.AppActivityManager;
import com.tencent.abcmouse.util.GlobalContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The game's reader calls quanoZoInit, quanoZoOpen and isFullScreen, and what they answer it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuanoZoBridgeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity game;

    @Before
    public void theGameRuns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalContext.setContext(app);
        // as on a device: the package is signed and the device has an android id
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082")};
        Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, "5f2b8c1d9e0a7364");
        game = Robolectric.setupActivity(Cocos2dxActivity.class);
        AppActivityManager.getInstance().setCurrentActivity(game);
        QuanoZoBridge.init2(new GameCall("{\"rootPath\":\"" + folder.getRoot() + "\"}"));
    }

    @Test
    public void theRentOrderIsRefusedAndTheGameToldSo() throws Exception {
        GameCall open = new GameCall("{\"bookCode\":\"B1\",\"sign\":\"s1|s2\"}");
        QuanoZoBridge.open(open);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("unpaid: no order service here", open.failure.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void aPurchasedBookIsUnpackedAndOpenedAndItsExitAnswered() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "B2.zip")))) {
            for (String name : new String[]{"Iphone1334/json.txt", "Iphone1334/page/page1.jpg", "Iphone1334/page/page2.jpg"}) {
                zip.putNextEntry(new ZipEntry(name));
            }
        }
        String purchased = EllaReaderApi.getInstance().getDeviceId(game);
        GameCall open = new GameCall("{\"bookCode\":\"B2\",\"sign\":\"s1|s2\",\"" + purchased + "\":true}");
        QuanoZoBridge.open(open);
        Intent intent = shadowOf(game).getNextStartedActivity();
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(50);
            intent = shadowOf(game).getNextStartedActivity();
        }
        assertTrue(new File(folder.getRoot(), "B2/Iphone1334/page/page2.jpg").exists());

        Robolectric.buildActivity(EllaReaderActivity.class, intent).setup().pause().stop().destroy();

        assertEquals(true, open.success.get(10, TimeUnit.SECONDS).get(purchased));
    }

    @Test
    public void theScreenIsFullWhenWiderThan16To9() throws Exception {
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-mdpi");
        GameCall exactly16To9 = new GameCall("{}");
        QuanoZoBridge.queryFullScreen(exactly16To9);
        RuntimeEnvironment.setQualifiers("w780dp-h360dp-land-mdpi");
        GameCall wider = new GameCall("{}");
        QuanoZoBridge.queryFullScreen(wider);

        assertEquals(false, exactly16To9.success.get().get("isFullScreen"));
        assertEquals(true, wider.success.get().get("isFullScreen"));
    }

    /** The game's side of one call: its parameters and the answer it gets. */
    private static class GameCall implements Transfer {
        private final JSONObject params;
        private final TransferData data = new TransferData();
        final CompletableFuture<TransferData> success = new CompletableFuture<>();
        final CompletableFuture<String> failure = new CompletableFuture<>();

        GameCall(String json) throws Exception {
            params = new JSONObject(json);
        }

        @Override
        public TransferData obtainTransferData() {
            return data;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key, T defaultValue) {
            Object value = params.opt(key);
            return value != null && value.getClass() == defaultValue.getClass() ? (T) value : defaultValue;
        }

        @Override
        public void onSuccess(TransferData transferData) {
            success.complete(transferData);
        }

        @Override
        public void onProgress(TransferData transferData) {
        }

        @Override
        public void onProgress(String key, String value) {
        }

        @Override
        public void onProgress(String key, Number value) {
        }

        @Override
        public void onProgress(String key, Boolean value) {
        }

        @Override
        public void onFailure(String errMsg) {
            failure.complete(errMsg);
        }

        @Override
        public void onFailure(int errCode, String errMsg) {
            failure.complete(errMsg);
        }
    }
}
