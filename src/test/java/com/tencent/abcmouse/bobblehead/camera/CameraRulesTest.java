/*
 * Robolectric tests of the photo screens' buttons after a picture or a camera switch. camera()
 * grants the CAMERA permission, registers one front-facing camera at id 0 with ShadowCamera and
 * builds CameraOldActivity through setup. The first test clicks take_picture and expects the
 * button disabled at once, then enabled again once the looper has run. The second test builds
 * CameraXActivity, waits for switch_camera to be enabled and clicks it. It then expects facing 0
 * and both buttons enabled again. Each wait goes through AppStarter.runLooperUntil with a limit of
 * 3000.
 */
package com.tencent.abcmouse.bobblehead.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** The photo screen's error path. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    /**
     * The permission and the camera info must be in place before setup, since the activity's
     * lifecycle runs inside setup().
     */
    private static CameraOldActivity camera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 0 is the only camera registered, and it faces front.
        ShadowCamera.addCameraInfo(0, front);
        return Robolectric.buildActivity(CameraOldActivity.class).setup().get();
    }

    @Test
    public void anEmptyPictureLeavesTheScreenReadyToTakeAnother() throws Exception {
        CameraOldActivity activity = camera();
        // Robolectric's camera takes empty pictures
        activity.findViewById(R.id.take_picture).performClick();
        // Right after the click the button is off, so a second press can't start another picture
        // meanwhile.
        assertFalse(activity.findViewById(R.id.take_picture).isEnabled());
        // Passes only if the button comes back on within the limit once the picture's callbacks
        // have run on the looper.
        assertTrue(AppStarter.runLooperUntil(() -> activity.findViewById(R.id.take_picture).isEnabled(), 3000));
    }

    @Test
    public void switchingTheCameraOnCameraXGivesTheControlsBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraXActivity activity = Robolectric.buildActivity(CameraXActivity.class).setup().get();
        CameraView cameraView = activity.findViewById(R.id.camera_view);
        // The switch button is only clicked after it is enabled, once the camera has started.
        assertTrue(AppStarter.runLooperUntil(() -> activity.findViewById(R.id.switch_camera).isEnabled(), 3000));

        activity.findViewById(R.id.switch_camera).performClick();

        // Facing reads 0 right after the click, before the looper runs again.
        assertEquals(0, cameraView.getFacing());
        assertTrue(AppStarter.runLooperUntil(() -> activity.findViewById(R.id.take_picture).isEnabled()
                && activity.findViewById(R.id.switch_camera).isEnabled(), 3000));
    }
}
