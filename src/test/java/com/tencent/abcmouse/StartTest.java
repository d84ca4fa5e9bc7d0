/*
 * Starts the app once and checks, in order, the application class, the delegate bound to it and
 * the launch activity. It then checks that the gateway channel is not created until the game's
 * PrivacyAuthorized call. Last, it checks that a background and foreground round trip fills
 * ABCWnsService.sConfigMap. Each step relies on the state left by the one before it.
 */
package com.tencent.abcmouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;
import com.tencent.abcmouse.util.PrivacyInit;
import com.tencent.abcmouse.websocket.TinyChannelManager;
import com.tencent.abcmouse.wns.ABCWnsService;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's start from its manifest, then the game's authorisation releasing the steps that waited for it. */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class StartTest {

    @Test
    public void appStartsAndTheGamesAuthorisationOpensTheChannelAndBringsTheWnsConfig() throws Exception {
        ActivityController<Activity> controller = AppStarter.start();

        assertEquals(ABCApp.class, RuntimeEnvironment.getApplication().getClass());
        assertEquals(RuntimeEnvironment.getApplication(), ABCApplicationLike.getInstance().getApplication());
        assertEquals(AppActivity.class, controller.get().getClass());
        String log = AppStarter.tinylog();
        // Both log lines must be in the tinylog output, and the whole log serves as the assertion
        // message.
        assertTrue(log, log.contains("Tinker.ABCAppLike:mmkv root") && log.contains("ABHandler:init"));
        // before the user agrees, the channel waits
        assertFalse(PrivacyInit.isAuthorized());
        assertNull(TinyChannelManager.getChannel());

        // Sent through the Cocos2d-x bridge as the game sends it: the class path, the method, the
        // JNI signature, then the three string arguments.
        Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abckit/binding/ABCBinding", "execute",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", "PrivacyAuthorized", "{}", "cb");
        // The channel is created and connected after the call rather than during it, so the test
        // polls for up to 30000 ms.
        assertTrue("channel open", AppStarter.runLooperUntil(() -> TinyChannelManager.getChannel() != null
                && TinyChannelManager.getChannel().isConnected(), 30000));

        // back in the foreground, ABCWnsService asks for the WNS config again, now over the channel
        controller.pause().stop();
        controller.restart().resume();
        assertTrue("WNS config", AppStarter.runLooperUntil(() -> ABCWnsService.sConfigMap.containsKey("GlobalComm"), 30000));
        // The GlobalComm group must hold EyeProtectorRestTime as the string "5", not as a number.
        assertEquals("5", ABCWnsService.sConfigMap.get("GlobalComm").get("EyeProtectorRestTime"));
    }
}
