package com.tencent.abcmouse.talkshow;

import static com.tencent.abcmouse.bobblehead.BobbleHeadPhotoTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.SentToGame;
import com.tencent.abcmouse.R;
import com.tencent.abcmouse.talkshow.activity.TalkShowMainActivity;
import com.tencent.abcmouse.talkshow.activity.preview.TalkShowPreviewActivity;


import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * The talk show, from the game's call: the phone call, the teacher's videos through the store, the
 * child recorded and scored over the channel, the composition handed to the preview, and its retry.
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class TalkShowTest {
    private static final String V = "video/clip.mp4";
    private static final String A = "sounds/tone.wav";

    private static String show(String contentInfo) {
        return "{\"success\":\"TRUE\",\"payload\":{\"game_result_id\":5,\"engine_info\":{\"activity_info\":{\"id\":42,\"name\":\"Fruit\"},"
                + "\"content_info\":{\"cdn\":\"https://assets.example/artwork/\",\"child_name\":\"Kid\",\"bgm\":\"" + A + "?bgm\","
                + "\"calling\":\"" + A + "?calling\",\"start_bling\":\"" + A + "?bling\",\"recording_hint\":\"" + A + "?hint\","
                + "\"video\":{\"teacher_start\":\"" + V + "\",\"teacher_end\":\"" + V + "\",\"teacher_listen\":\"" + V + "\","
                + "\"abcmouse_end\":\"" + V + "\",\"bad\":[\"" + V + "\"],\"good\":[\"" + V + "\"]},"
                + "\"cards\":[{\"word_name\":\"apple\",\"card_id\":3,\"video\":{\"teach\":\"" + V + "\",\"guide\":\"" + V + "\",\"ask\":\"" + V + "\"}}]"
                + contentInfo + "}}}}";
    }

    private static void goTalkShow(String json) throws Exception {
        Cocos2dxJavascriptJavaBridge.callStaticMethod("com/tencent/abcmouse/cocosbridge/CommonBridge", "goTalkShow",
                "(Ljava/lang/String;Ljava/lang/String;)V", json, "{\"activity_id\":\"42\",\"sceneStack\":\"path\"}");
        AppStarter.runLooper(100);
    }

    @Test
    public void callShowScoreComposePreviewAndRetry() throws Exception {
        AppStarter.startConnected();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // the child speaks all along: the host's microphone hears a tone in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    short sample = (short) (8000 * Math.sin(i / 7.0));
                    audioData[offsetInBytes + i] = (byte) sample;
                    audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
                }
                try {
                    Thread.sleep(sizeInBytes / 88);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        });
        SentToGame game = new SentToGame();

        // a device that may not learn is refused
        goTalkShow(show(",\"can_learn\":false"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("当前设备不支持学习口语秀，请更换设备再重试", ShadowToast.getTextOfLatestToast());

        goTalkShow(show(""));
        Activity main = next(TalkShowMainActivity.class);
        // the phone rings; the call goes through by itself after 3 s
        View call = main.findViewById(R.id.call_text);
        assertTrue(call.isShown());
        assertTrue(AppStarter.runLooperUntil(() -> AppStarter.tinylog().contains(A + "?calling"), 3000));
        assertTrue(AppStarter.runLooperUntil(() -> "Waiting...".contentEquals(((TextView) call).getText()), 5000));

        // the teacher's videos come from the store's copies; the child's answers are recorded and the reading scored
        assertTrue(AppStarter.runLooperUntil(() -> main.isFinishing(), 60000));
        String log = AppStarter.tinylog();
        assertTrue(log.contains("talkshow/download/42/"));
        // the reading goes to the scorer in fragments while it is spoken, and its good score is cheered
        assertTrue(log.split("send cmd=abcmouse.extra.ScoreFrag").length > 2 && log.contains(A + "?bling"));
        assertTrue(game.lines().contains("window.Scheme.goNormalScene({\"url\":\"TicketFlash\",\"data\":{\"ticketNum\":1,"));

        // the composition goes to the preview, whose retry starts the show again with its data
        Activity preview = next(TalkShowPreviewActivity.class);
        preview.findViewById(R.id.btn_try_again_record).performClick();
        Intent again = shadowOf(preview).getNextStartedActivity();
        assertEquals(TalkShowMainActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getBooleanExtra("TalkShowTryAgain", false));
        assertTrue(again.getStringExtra("TalkShowExtraData").contains("\"id\":42"));
        assertTrue(preview.isFinishing());

        // a show with a newest video opens its preview first
        goTalkShow(show(",\"newest_video\":\"https://assets.example/artwork/" + V + "\""));
        Intent newest = shadowOf(app).getNextStartedActivity();
        assertEquals(TalkShowPreviewActivity.class.getName(), newest.getComponent().getClassName());
        assertEquals("https://assets.example/artwork/" + V, newest.getStringExtra("TalkShowPreStudyVideoUrl"));
    }
}
