/*
 * Runs the started app on a device whose product name marks it as the voice assistant's, with a
 * stub assistant service bound in place of the real one. The stub logs each call it gets, in
 * order, and feeds audio from a RecorderTest.Microphone. The test checks that start-up configures
 * audio and registers a callback, and that a game recording is started and stopped through the
 * service and scored. It then checks that the assistant's exit callback finishes the game screen
 * and that destroying the screen unbinds the service.
 */
package com.tencent.abcmouse.audio.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;

import com.ktcp.aiagent.device.aidl.IDeviceAudioEventAidl;
import com.ktcp.aiagent.device.aidl.IDeviceCallbackAidl;
import com.ktcp.aiagent.device.aidl.IDeviceVoiceServiceAidl;
import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.websocket.TinyChannelManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The voice assistant's device: the game's screen binds the assistant's service (DingDangWrapper),
 * the recorder takes its audio from there, and the assistant can close the app.
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class VoiceAssistantTest {

    @Test
    public void onTheAssistantsDeviceTheRecordingComesFromItsService() throws Exception {
        // The override is set before AppStarter.start() because the configure and register calls
        // asserted just after it are made during start-up.
        ShadowSystemProperties.override("persist.build.tencent.productname", "dingdang_915");
        Assistant assistant = new Assistant();
        // Any bindService to this component now hands the stub to the app as its binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.tencent.dingdang.screenspeaker", "BinderPoolService"), assistant);
        ActivityController<Activity> game = AppStarter.start();
        // Exactly these two calls, in this order: 16000 Hz, 1 channel and format 0, then the
        // callback registration.
        assertEquals(Arrays.asList("configureAudio 16000 1 0", "registerCallback"), assistant.calls);

        Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abckit/binding/ABCBinding", "execute",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", "PrivacyAuthorized", "{}", "cb");
        assertTrue("channel open", AppStarter.runLooperUntil(() -> TinyChannelManager.getChannel() != null
                && TinyChannelManager.getChannel().isConnected(), 30000));
        // The game's script output is read from this file, and its length before recording marks
        // where new output starts, so only a score sent after this point can end the wait.
        File scripts = new File(System.getProperty("cocos.scripts", "target/cocos-scripts.txt"));
        long seen = scripts.length();

        // no microphone permission is asked for here: the assistant records
        Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abcmouse/audio/recorder/ABCRecorderV3", "startRecord",
                "(Ljava/lang/String;)V", "{\"wordList\":[\"apple\"],\"cardId\":\"d1\"}");
        assertTrue("scored", AppStarter.runLooperUntil(() -> {
            byte[] all = Files.readAllBytes(scripts.toPath());
            // Type 9 is the score event the app sends the game.
            return new String(all, (int) seen, all.length - (int) seen, StandardCharsets.UTF_8).contains("\"type\":9,");
        }, 30000));
        // Indices 2 and 3 follow the two start-up calls; START_RECORD and STOP_RECORD reach the
        // log through query, which records each method name.
        assertEquals(Arrays.asList("START_RECORD", "STOP_RECORD"), assistant.calls.subList(2, 4));
        // Over 16000 samples means more than one second of 16 kHz audio was pulled through
        // processAudio.
        assertTrue(assistant.microphone.samples > 16000);

        // the assistant closes the app
        assistant.callback.onResult("ON_EXIT_APP", "{}");
        AppStarter.runLooper(100);
        // The screen is finishing after the exit callback, but the test still has to destroy it.
        assertTrue(game.get().isFinishing());
        game.pause().stop().destroy();
        // Destroying the screen makes startService the last call the stub receives.
        assertEquals("startService", assistant.calls.get(assistant.calls.size() - 1));
        // Exactly one service connection was unbound, the assistant's.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    /** The voice assistant's service (another app on its device): its microphone's audio on request. */
    private static final class Assistant extends IDeviceVoiceServiceAidl.Stub {
        /**
         * A thread-safe list, because the app calls the stub from its own code while the test
         * reads the log.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * The tone runs from 0.2 s to 1.2 s, then silence, so the recorder can hear the word end
         * without being stopped.
         */
        final RecorderTest.Microphone microphone = new RecorderTest.Microphone(0.2, 1.2);
        /**
         * Set by the app through registerCallback and read by the test; volatile makes the write
         * visible across threads.
         */
        volatile IDeviceCallbackAidl callback;

        @Override
        public String query(String method, String jsonParams) {
            calls.add(method);
            // Every query gets an empty answer.
            return "";
        }

        @Override
        public void processAudio(byte[] buffer) {
            // Fills the whole buffer, advances the sample count, and sleeps about as long as a
            // real microphone would take to deliver that many bytes.
            microphone.readInByteArray(buffer, 0, buffer.length, true);
        }

        @Override
        public void configureAudio(int sampleRate, int channels, int format, IDeviceAudioEventAidl listener) {
            calls.add("configureAudio " + sampleRate + " " + channels + " " + format);
        }

        @Override
        public void registerCallback(IDeviceCallbackAidl callback) {
            this.callback = callback;
            calls.add("registerCallback");
        }

        @Override
        public void startService() {
            calls.add("startService");
        }
    }
}
