package com.tencent.abcmouse.bobblehead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.SentToGame;
import com.tencent.abcmouse.R;
import com.tencent.abcmouse.bobblehead.camera.CameraOldActivity;
import com.tencent.abcmouse.bobblehead.camera.CameraXActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

/** The bobble head photo, from the game's call to the game told where the heads are. */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
@Config(shadows = HostCamera.class)
public class BobbleHeadPhotoTest {
    static final String BRIDGE = "com/tencent/abcmouse/cocosbridge/CommonBridge";
    /**
     * The tone URL gets the query "?smile" or "?search" at each use, so the log lines of the two
     * audio cues can be told apart.
     */
    static final String TONE = "https://assets.example/artwork/sounds/tone.wav";

    /** The files that the COS stand-in took in since the second of {@code mark}, a line "/cos/<path> <bytes> " each. */
    public static Set<String> cosStore(long mark) throws Exception {
        Path dir = new File("target/stub-server/cos").toPath();
        // No store folder yet means nothing was uploaded, so the set is empty rather than an
        // error.
        if (!Files.isDirectory(dir)) {
            return new TreeSet<>();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Rounding the mark down to a whole second lets files count whose stored modification
            // time has only second precision; for example, a mark of 12345 ms becomes 12000. Each
            // line ends in a space, so checking ". ModelA 512 " cannot match a longer size such as
            // 5120.
            return files.filter(f -> Files.isRegularFile(f) && f.toFile().lastModified() >= mark / 1000 * 1000)
                    .map(f -> "/cos/" + dir.relativize(f).toString().replace('\\', '/') + " " + f.toFile().length() + " ")
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /**
     * Fails unless the next started activity is of the expected class, then builds it from that
     * intent and runs it through create, start and resume.
     */
    public static Activity next(Class<? extends Activity> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void photoTakenCheckedSavedUploadedAndTheGameTold() throws Exception {
        AppStarter.startConnected();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // The front camera is registered as camera 0, which the screen's camera will be opened
        // from.
        ShadowCamera.addCameraInfo(0, front);
        SentToGame game = new SentToGame();
        // Taken before any upload, so cosStore(stored) counts only the files this test sends.
        long stored = System.currentTimeMillis();

        // the volume must come: without it the call is refused and no camera opens
        try {
            // Without "volume" the bridge call throws NumberFormatException, and the assert that
            // follows shows no activity was started.
            Cocos2dxJavascriptJavaBridge.callStaticMethod(BRIDGE, "startCameraActivity", "(Ljava/lang/String;)V", "{\"cid\":7}");
            fail();
        } catch (NumberFormatException expected) {
            assertNull(shadowOf(app).getNextStartedActivity());
        }

        Cocos2dxJavascriptJavaBridge.callStaticMethod(BRIDGE, "startCameraActivity", "(Ljava/lang/String;)V",
                "{\"cid\":7,\"scene\":1,\"activityName\":\"face\",\"activitySessionTime\":\"1\",\"volume\":0.5,"
                        + "\"takeSmilyPictureAudioUrl\":\"" + TONE + "?smile\",\"searchingAvatarAudioUrl\":\"" + TONE + "?search\"}");
        Activity camera = next(CameraOldActivity.class);
        // the cue to smile, then the photo, checked over the channel while the search cue plays
        assertTrue(AppStarter.runLooperUntil(() -> AppStarter.tinylog().contains("url=" + TONE + "?smile"), 5000));
        camera.findViewById(R.id.take_picture).performClick();
        View ok = camera.findViewById(R.id.take_ok);
        // The confirm button only becomes shown and enabled after the photo has been checked.
        assertTrue(AppStarter.runLooperUntil(() -> ok.isShown() && ok.isEnabled(), 10000));
        assertTrue(AppStarter.tinylog().contains("url=" + TONE + "?search"));
        ok.performClick();

        // At least nine files are needed: one per model for ModelA to ModelF, plus one for each of
        // the three module folders checked below.
        assertTrue(AppStarter.runLooperUntil(() -> game.lines().contains("avatarMouthPathDic")
                && cosStore(stored).size() >= 9, 20000));
        String told = game.lines();
        String heads = BobbleHeadCommon.getBaseDir(app);
        // the head is the photo in the mask's shape (an oval filling the mask's box): seen at its middle, clear at its corner
        Bitmap head = BitmapFactory.decodeFile(heads + "user_head.png");
        // A pixel at the centre of the oval mask keeps some opacity.
        assertTrue(Color.alpha(head.getPixel(head.getWidth() / 2, head.getHeight() / 2)) > 0);
        // The corner lies outside the oval, so it is fully transparent.
        assertEquals(0, Color.alpha(head.getPixel(0, 0)));
        assertTrue(told, told.contains("\"type\":\"1\"") && told.contains("user_head.png") && told.contains("user_mouth_head.png"));
        String cos = String.join("\n", cosStore(stored));
        for (String model : new String[]{"ModelA", "ModelB", "ModelC", "ModelD", "ModelE", "ModelF"}) {
            assertTrue(told, told.contains("headImageOpen_" + model + ".png"));
            // Each model's uploaded file ends in "." plus the model name, with a size equal to the
            // local headImageOpen file.
            assertTrue(cos, cos.contains("/cos/bobble_head_mouth_avatar_9/") && cos.contains("." + model + " "
                    + new File(heads, "headImageOpen_" + model + ".png").length() + " "));
        }
        for (String module : new String[]{"bobble_head_avatar/", "bobble_head_mouth_avatar/", "bobble_head_avatar_full/"}) {
            assertTrue(cos, cos.contains("/cos/" + module));
        }
        // The camera screen finishes once the heads are saved and uploaded.
        assertTrue(camera.isFinishing());

        // on a model listed for CameraX the same screen runs on CameraX; closing it tells the game the photo was cancelled
        ShadowBuild.setModel("PRO 6");
        Cocos2dxJavascriptJavaBridge.callStaticMethod(BRIDGE, "startCameraActivity", "(Ljava/lang/String;)V", "{\"cid\":7,\"volume\":1}");
        next(CameraXActivity.class).findViewById(R.id.btn_close).performClick();
        // Type "2" is what the game gets when the photo is cancelled from the close button.
        assertTrue(AppStarter.runLooperUntil(() -> game.lines().contains("onEventNotify('{\"type\":\"2\"}')"), 3000));
    }
}
