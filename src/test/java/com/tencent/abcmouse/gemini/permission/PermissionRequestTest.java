/*
 * Checks PermissionRequest's builder on a plain Application. When every permission asked for is
 * already granted, it answers the callback at once and starts nothing. Otherwise it starts
 * PermissionActivity, which asks for the whole list and passes the user's results to the callback
 * before finishing.
 */
package com.tencent.abcmouse.gemini.permission;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionRequestTest {

    @Test
    public void asksTheUserOnlyWhenSomethingIsNotGranted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(CAMERA);
        List<String> answers = new ArrayList<>();
        // Records each answer as the permissions followed by their results, in the order they were
        // asked.
        PermissionCallback callback = (requestCode, permissions, results) ->
                answers.add(Arrays.toString(permissions) + Arrays.toString(results));

        PermissionRequest.with(app).permissions(new String[]{CAMERA}).callback(callback).request();
        // 0 is PERMISSION_GRANTED, and no activity is started when nothing is missing.
        assertEquals("[[android.permission.CAMERA][0]]", answers.toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        PermissionRequest.with(app).permissions(new String[]{CAMERA, RECORD_AUDIO}).callback(callback).request();
        // The recorded intent is turned into a real activity; create is enough for it to ask.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(app).getNextStartedActivity()).create().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both permissions are asked for, including the CAMERA permission that is already granted.
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        // -1 is PERMISSION_DENIED. Each result reaches the callback just as the user gave it.
        assertEquals("[android.permission.CAMERA, android.permission.RECORD_AUDIO][0, -1]", answers.get(1));
        assertTrue(activity.isFinishing());
    }
}
