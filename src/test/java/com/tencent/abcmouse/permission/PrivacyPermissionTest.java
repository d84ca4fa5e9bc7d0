package com.tencent.abcmouse.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.SentToGame;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The privacy gate and the game's permission requests on the started app: the system's part (the
 * user's answer to a permission request) is played here, with the request code the app sent.
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class PrivacyPermissionTest {
    private static final String BINDING = "com/tencent/abckit/binding/ABCBinding";
    private static final String EXECUTE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I";

    private Activity activity;
    private SentToGame game;

    @Test
    public void theGameIsAnsweredForGrantedAndDeniedPermissions() throws Exception {
        activity = AppStarter.<Activity>start().get();
        game = new SentToGame();

        // the privacy gate, as the game asks for it and opens it
        execute("isAuthorized", "{}", "cbAuthorized1");
        assertTrue(game.await("cbAuthorized1(").contains("\"isAuthorized\":false"));
        execute("PrivacyAuthorized", "{}", "cbAgreed");
        execute("isAuthorized", "{}", "cbAuthorized2");
        assertTrue(game.await("cbAuthorized2(").contains("\"isAuthorized\":true"));

        // the game asks for two permissions: the user grants one and refuses the other
        execute("requestPermissions", "{\"permissions\":\"[\\\"abc.permission.CAMERA\\\",\\\"abc.permission.RECORD_AUDIO\\\"]\"}", "cbPermissions");
        answer(Manifest.permission.CAMERA);
        String answer = game.await("cbPermissions(");
        assertTrue(answer, answer.contains("\\\"abc.permission.CAMERA\\\":1") && answer.contains("\\\"abc.permission.RECORD_AUDIO\\\":0"));
        // the refusal is kept where the next start reads it
        assertTrue(activity.getSharedPreferences("PermissionRecorder", Context.MODE_PRIVATE)
                .getString("key_refused_permission", "").contains(Manifest.permission.RECORD_AUDIO));

        // refused before: the user is sent towards the settings and the game hears the refusal
        execute("requestPermissions", "{\"permissions\":\"[\\\"abc.permission.RECORD_AUDIO\\\"]\"}", "cbRefusedBefore");
        answer = game.await("cbRefusedBefore(");
        assertTrue(answer, answer.contains("\\\"abc.permission.RECORD_AUDIO\\\":0"));
        assertNull("no system request", shadowOf(activity).getNextStartedActivityForResult());
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("去设置", settings.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // one permission by its Android name: asked and answered under one request code
        execute("permissionRequest", "{\"permission\":\"" + Manifest.permission.READ_PHONE_STATE + "\"}", "cbOne");
        answer(Manifest.permission.READ_PHONE_STATE);
        assertTrue(game.await("cbOne(").contains("\"result\":\"true\""));
        // two before the first answer: the system asks one set at a time and cancels the second;
        // the user's answer to the first reaches the first
        execute("permissionRequest", "{\"permission\":\"" + Manifest.permission.READ_SMS + "\"}", "cbFirst");
        execute("permissionRequest", "{\"permission\":\"" + Manifest.permission.ACCESS_COARSE_LOCATION + "\"}", "cbSecond");
        answer(Manifest.permission.READ_SMS);
        assertTrue(game.await("cbFirst(").contains("\"result\":\"true\""));
        assertTrue(game.await("cbSecond(").contains("\"result\":\"false\""));

        // the game's direct request through AppActivity
        Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abcmouse/cocosbridge/CommonBridge", "requestPermission",
                "(Ljava/lang/String;Ljava/lang/String;)V", "[\"" + Manifest.permission.ACCESS_FINE_LOCATION + "\"]", "cbDirect");
        answer(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(game.await("cbDirect(").contains("{\"result\":true}"));

        // a malformed list is answered with a failure
        execute("requestOriginPermission", "{\"permissions\":\"[camera\"}", "cbMalformed");
        assertTrue(game.await("cbMalformed(").contains("\"code\":1"));
    }

    private static void execute(String method, String params, String callback) throws Exception {
        Cocos2dxJavascriptJavaBridge.callStaticMethod(BINDING, "execute", EXECUTE, method, params, callback);
    }

    /** The system's part: waits for the app's request, and answers it, granting only those permissions. */
    private void answer(String... granted) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        assertTrue("permission request", AppStarter.runLooperUntil(
                () -> (request[0] = shadow.getNextStartedActivityForResult()) != null, 20000));
        String[] permissions = request[0].intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertNotNull(permissions);
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = PackageManager.PERMISSION_DENIED;
            for (String permission : granted) {
                if (permission.equals(permissions[i])) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
                    results[i] = PackageManager.PERMISSION_GRANTED;
                }
            }
        }
        shadow.receiveResult(request[0].intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }
}
