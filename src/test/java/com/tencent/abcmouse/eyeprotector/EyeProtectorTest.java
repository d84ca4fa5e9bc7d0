/*
 * Checks the AI eye protector on a started app. The game must enable it with setEyePro before
 * startOrStopAIEyeProtector opens the front camera; after that, preview frames go through a face
 * model that ChildInFront shadows. The test steers the model through the shared seen field and
 * advances time with second, which feeds frames and runs the looper. The notice activity is built
 * by hand from the intent the game activity started, since Robolectric only records that start.
 * Stopping through the bridge, and destroying a lesson's WebActivity, must each clear the
 * controller's static cameraHelper and release the camera.
 */
package com.tencent.abcmouse.eyeprotector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.media_lab.ai_edu_sdk_android.FaceIdentifyInterface;
import com.tencent.abcmouse.AppStarter;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The eye protector: the game turns it on and starts detection; a child close by opens the notice, moving away closes it. */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
@Config(shadows = EyeProtectorTest.ChildInFront.class, instrumentedPackages = "com.media_lab.ai_edu_sdk_android")
public class EyeProtectorTest {
    private static final String BRIDGE = "com/tencent/abcmouse/cocosbridge/CommonBridge";

    /** The host's part: what the face models see in front of the camera ("has"/"none", "close"/"far"). */
    @Implements(value = FaceIdentifyInterface.class, isInAndroidSdk = false)
    public static class ChildInFront {
        /**
         * Written by the test thread and read by whichever thread runs detection, hence volatile.
         * It starts with no face in view.
         */
        static volatile String seen = "none 0.9";

        @Implementation
        protected void identifyFace(Bitmap bitmap, String modelName, FaceIdentifyInterface.PreResultCallback callback) {
            // A face is reported only for close; far and none both report no face. The second
            // result passes seen through unchanged.
            callback.onPreResult(seen.startsWith("close") ? "has 0.9" : "none 0.9", seen, System.currentTimeMillis());
        }
    }

    /** A second of the camera: the helper looks at two frames a second, the two models taking turns. */
    private static void second(Camera camera) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 2; i++) {
            Thread.sleep(600);
            // The two 600 ms sleeps spread the frames over just over a second of real time. Each
            // buffer is width × height × 3/2 bytes, the size of one NV21 preview frame.
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        }
        AppStarter.runLooper(100);
    }

    @Test
    public void aChildCloseByOpensTheNoticeOnceMovingAwayClosesItAndStoppingReleasesTheCamera() throws Exception {
        ActivityController<Activity> cocos = AppStarter.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front-facing camera at id 1 for the helper to open.
        ShadowCamera.addCameraInfo(1, front);

        // off until the game turns it on
        Cocos2dxJavascriptJavaBridge.callStaticMethod(BRIDGE, "startOrStopAIEyeProtector", "(ZLjava/lang/String;)V", true, "act1");
        // Without setEyePro(1), the start call leaves no camera helper.
        assertNull(AIEyeProtectorController.cameraHelper);
        Cocos2dxJavascriptJavaBridge.callStaticMethod(BRIDGE, "setEyePro", "(I)V", 1);
        Cocos2dxJavascriptJavaBridge.callStaticMethod(BRIDGE, "startOrStopAIEyeProtector", "(ZLjava/lang/String;)V", true, "act1");
        // The helper keeps its Camera in a private field, which is read through reflection.
        Camera camera = ReflectionHelpers.getField(AIEyeProtectorController.cameraHelper, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        second(camera);
        assertNull(shadowOf(cocos.get()).getNextStartedActivity());
        ChildInFront.seen = "close 0.9";
        second(camera);
        Intent notice = shadowOf(cocos.get()).getNextStartedActivity();
        assertEquals(AIEyeProtectorActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("act1", notice.getStringExtra("ExtraActivityId"));
        // Robolectric only records the start, so the notice is created and set up from that
        // intent.
        ActivityController<AIEyeProtectorActivity> shown = Robolectric.buildActivity(AIEyeProtectorActivity.class, notice).setup();
        // still close: the start reaches the notice on top (singleTop), which stays
        second(camera);
        // While the child stays close, the detector starts the notice again. Handing that intent
        // to the notice already shown must not finish it.
        shown.newIntent(shadowOf(cocos.get()).getNextStartedActivity());
        assertFalse(shown.get().isFinishing());

        ChildInFront.seen = "far 0.9";
        second(camera);
        assertTrue(shown.get().isFinishing());

        Cocos2dxJavascriptJavaBridge.callStaticMethod(BRIDGE, "startOrStopAIEyeProtector", "(ZLjava/lang/String;)V", false, "act1");
        assertNull(AIEyeProtectorController.cameraHelper);
        assertTrue(shadowOf(camera).isReleased());

        // a web activity of a lesson detects while it is open
        Intent web = new Intent(RuntimeEnvironment.getApplication(), com.tencent.abcmouse.web.WebActivity.class)
                .putExtra("param_url", "https://app.example/lesson.html").putExtra("param_mode", 0).putExtra("param_activity_id", "act2");
        // Built with a lesson URL, mode 0 and its own activity id. Setting it up is enough to
        // start detection.
        ActivityController<com.tencent.abcmouse.web.WebActivity> page = Robolectric.buildActivity(com.tencent.abcmouse.web.WebActivity.class, web).setup();
        assertNotNull(AIEyeProtectorController.cameraHelper);
        camera = ReflectionHelpers.getField(AIEyeProtectorController.cameraHelper, "camera");
        // Destroying the page must stop detection and release the camera it opened.
        page.pause().stop().destroy();
        assertNull(AIEyeProtectorController.cameraHelper);
        assertTrue(shadowOf(camera).isReleased());
    }
}
