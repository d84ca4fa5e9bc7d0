package com.tencent.abcmouse.audio.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.GameScripts;
import com.tencent.abcmouse.system.StoragePaths;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The game's recording and scoring (ABCRecorderV3) on the started app: the host's microphone is fed
 * a generated tone between quiet stretches, and the gateway stand-in answers the scorers.
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class RecorderTest {
    private static final String RECORDER = "com/tencent/abcmouse/audio/recorder/ABCRecorderV3";
    private GameScripts scripts;

    @Test
    public void speechIsRecordedScoredAndPlayedBack() throws Exception {
        ActivityController<Activity> game = AppStarter.startConnected();
        scripts = new GameScripts();

        // without the microphone permission nothing is recorded
        assertEquals(false, call(RECORDER, "isRecordDeviceAvaible", "()Z"));
        start(new JSONObject().put("wordList", new JSONArray().put("apple")).put("cardId", "c0"));
        scripts.awaitText(30000, "{\"type\":1,\"detail\":\"Recording Failed\"}");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, call(RECORDER, "isRecordDeviceAvaible", "()Z"));
        assertEquals(true, call(RECORDER, "requestRecordPermission", "()Z"));
        scripts.awaitText(30000, "window.RecorderPermissionHandler.onPermissionNotify('true')");

        // English: the word is said, its end is heard, the recording goes to the scorer and the score to the game
        ShadowAudioRecord.setSource(new Microphone(0.2, 1.2));
        start(new JSONObject().put("wordList", new JSONArray().put("apple")).put("cardId", "c1").put("activityId", 7));
        JSONObject score = event(9);
        assertEquals(80, score.getInt("realScore"));
        assertEquals("c1", score.getString("cardId"));
        assertEquals("[\"apple\"]", score.getJSONArray("words").toString());
        assertTrue(score.getBoolean("hasSpeak"));
        assertTrue(call(RECORDER, "getHasSpeak", "()Z").equals(true));
        // the PCM holds the lead-in and the speech; the MP3 beside it is made of MPEG-2 layer III frames
        File pcm = new File(score.getString("detail"));
        assertTrue(pcm.length() > 32000);
        File[] mp3 = new File(StoragePaths.getRecordDir(RuntimeEnvironment.getApplication()))
                .listFiles((dir, name) -> name.endsWith(".mp3") && new File(dir, name).length() > 0);
        assertEquals(1, mp3.length);
        int header = ByteBuffer.wrap(Files.readAllBytes(mp3[0].toPath())).getInt();
        // sync, MPEG-2, layer III, 32 kbit/s, 16 kHz, mono
        assertEquals(Integer.toHexString(header), 0xfff248c0, header & 0xfffefcc0);

        // played back to the end
        call(RECORDER, "startAudioPlay", "(Ljava/lang/String;)V", pcm.getPath());
        scripts.awaitText(30000, "{\"type\":6,\"detail\":\"play completed\",\"url\":\"" + pcm.getPath().replace("/", "\\/") + "\"}");

        // Chinese, stopped by the game while the child still speaks: the streamed results, then the score
        ShadowAudioRecord.setSource(new Microphone(0.2, 60));
        start(new JSONObject().put("isChinese", true).put("wordList", new JSONArray().put("ni hao")));
        AppStarter.runLooper(1000);
        call(RECORDER, "stopRecord", "()V");
        assertEquals(0, event(0).optInt("type"));
        event(22);
        score = event(9);
        assertEquals("[80]", score.getJSONArray("scores").toString());
        assertEquals("[\"ni hao\"]", score.getJSONArray("words").toString());

        // a child who says nothing: the game hears so, then cancels; the microphone is let go, nothing is scored
        Microphone quiet = new Microphone(0, 0);
        ShadowAudioRecord.setSource(quiet);
        start(new JSONObject().put("wordList", new JSONArray().put("pear")).put("cardId", "c2").put("delaySpeak", 300));
        event(23);
        call(RECORDER, "cancelRecord", "()V");
        assertReleased(quiet);
        assertFalse(AppStarter.runLooperUntil(() -> scripts.text().contains("\"type\":9"), 2000));

        // going to the background cancels a recording
        Microphone speech = new Microphone(0.2, 60);
        ShadowAudioRecord.setSource(speech);
        start(new JSONObject().put("wordList", new JSONArray().put("plum")).put("cardId", "c3"));
        AppStarter.runLooper(800);
        game.pause().stop();
        event(12);
        assertReleased(speech);
        game.restart().resume();
        event(13);
        assertFalse(AppStarter.runLooperUntil(() -> scripts.text().contains("\"type\":9"), 2000));
    }

    private static void assertReleased(Microphone microphone) throws Exception {
        AppStarter.runLooper(300);
        long heard = microphone.samples;
        AppStarter.runLooper(500);
        assertEquals("microphone still read", heard, microphone.samples);
    }

    private void start(JSONObject request) throws Exception {
        call(RECORDER, "startRecord", "(Ljava/lang/String;)V", request.toString());
    }

    private static Object call(String cls, String method, String signature, Object... args) throws Exception {
        return Cocos2dxJavascriptJavaBridge.callStaticMethod(cls, method, signature, args);
    }

    /** The next practice event of that type the app sends the game (window.Practice.onEventNotify). */
    private JSONObject event(int type) throws Exception {
        String mark = "onEventNotify(JSON.stringify({\"type\":" + type + ",";
        scripts.awaitText(30000, mark);
        String sent = scripts.text();
        String rest = sent.substring(0, sent.indexOf("\n"));
        return new JSONObject("{\"type\":" + type + "," + rest.substring(0, rest.lastIndexOf("));}")));
    }

    /**
     * The host's microphone: 16 kHz 16-bit mono, quiet but for a 440 Hz tone from one time to
     * another (seconds), given as fast as a microphone would.
     */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final double from;
        private final double to;
        volatile long samples;

        Microphone(double from, double to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i + 1 < size; i += 2) {
                double t = samples++ / 16000.0;
                short value = t >= from && t < to ? (short) (8000 * Math.sin(2 * Math.PI * 440 * t)) : 0;
                data[offset + i] = (byte) value;
                data[offset + i + 1] = (byte) (value >> 8);
            }
            try {
                Thread.sleep(size / 32);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }
}
