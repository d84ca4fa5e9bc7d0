package com.tencent.abcmouse.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.GameScripts;
import com.tencent.abcmouse.R;
import com.tencent.edu.arm.player.AsyncArmPlayer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxAudioPlayer;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxVideoView;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The game's audio (ArmAudioPlayerController and its AsyncArmPlayer, AudioPlayer, LocalAudioPlayer,
 * AudioFocusUtil) and the engine's audio and video players, made through the app's media proxy, on
 * the started app.
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class GameMediaTest {
    private static final String ARM = "com/tencent/abcmouse/audio/ArmAudioPlayerController";
    private static final String ID = "(Ljava/lang/String;)";
    private static final String TONE = "https://assets.example/artwork/sounds/tone.wav";
    private GameScripts scripts;

    @Test
    public void gameAudioAndEngineMediaPlayThroughTheAppsPlayers() throws Exception {
        ActivityController<Activity> game = AppStarter.start();
        call("com/tencent/abckit/binding/ABCBinding", "execute",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", "PrivacyAuthorized", "{}", "cb");
        AppStarter.runLooper(500);
        scripts = new GameScripts();

        // an audio player by id: its state, pause, seek, volume, resume, played again from the start, then its end
        String id = (String) call(ARM, "loadAndPlay", "(ZLjava/lang/String;ZF)Ljava/lang/String;", false, TONE, false, 0.5f);
        scripts.awaitText(20000, "window.audioutil.onPrepared('" + id + "')");
        assertEquals(1, call(ARM, "getCurrentState", ID + "I", id));
        assertEquals(1000, call(ARM, "getDuration", ID + "I", id));
        call(ARM, "pause", ID + "V", id);
        // the player works on its own thread: wait for the state it reaches
        assertTrue(AppStarter.runLooperUntil(() -> Integer.valueOf(2).equals(call(ARM, "getCurrentState", ID + "I", id))
                && Boolean.FALSE.equals(call(ARM, "isPlaying", ID + "Z", id)), 10000));
        call(ARM, "setCurrentTime", "(Ljava/lang/String;I)V", id, 500);
        call(ARM, "setVolume", "(Ljava/lang/String;F)V", id, 0.25f);
        assertEquals(0.25f, call(ARM, "getVolume", ID + "F", id));
        call(ARM, "resume", ID + "V", id);
        assertTrue(AppStarter.runLooperUntil(() -> Boolean.TRUE.equals(call(ARM, "isPlaying", ID + "Z", id)), 10000));
        call(ARM, "play", ID + "V", id);
        scripts.awaitText(20000, "window.audioutil.onPrepared('" + id + "')");
        scripts.awaitText(20000, "window.audioutil.onCompleted('" + id + "')");
        assertEquals(-1, call(ARM, "getCurrentState", ID + "I", id));

        // a sound that can't be had is told to the game as a player error of its id
        String missing = (String) call(ARM, "loadAndPlay", "(ZLjava/lang/String;ZF)Ljava/lang/String;", false,
                TONE.replace("tone", "missing"), false, 1f);
        scripts.awaitText(20000, "window.audioutil.onError(JSON.stringify({\"type\":1,\"audioId\":\"" + missing + "\"}))");

        // a paused sound played again: it is prepared and plays
        String paused = (String) call(ARM, "loadAndPlay", "(ZLjava/lang/String;ZF)Ljava/lang/String;", false, TONE, false, 1f);
        scripts.awaitText(20000, "window.audioutil.onPrepared('" + paused + "')");
        call(ARM, "pause", ID + "V", paused);
        assertTrue(AppStarter.runLooperUntil(() -> Boolean.FALSE.equals(call(ARM, "isPlaying", ID + "Z", paused)), 10000));
        call(ARM, "play", ID + "V", paused);
        scripts.awaitText(20000, "window.audioutil.onPrepared('" + paused + "')");

        // an ARM player paused right after start, while the start still waits on the player's thread: it stays paused
        AsyncArmPlayer arm = new AsyncArmPlayer();
        arm.setOption(4, "start-on-prepared", 0L);
        boolean[] prepared = {false};
        arm.setOnPreparedListener(mp -> prepared[0] = true);
        arm.setDataSource(TONE);
        arm.prepareAsync();
        assertTrue(AppStarter.runLooperUntil(() -> prepared[0], 20000));
        CountDownLatch go = new CountDownLatch(1);
        CountDownLatch passed = new CountDownLatch(2);
        // a wake mode whose context holds the player's thread until go
        Context gate = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                passed.countDown();
                try {
                    go.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.getSystemService(name);
            }
        };
        arm.setWakeMode(gate, PowerManager.PARTIAL_WAKE_LOCK);
        arm.start();
        arm.pause();
        arm.setWakeMode(gate, PowerManager.PARTIAL_WAKE_LOCK);
        go.countDown();
        assertTrue(passed.await(10, TimeUnit.SECONDS));
        assertFalse(arm.isPlaying());
        arm.release();

        // an ARM player whose prepare fails on its thread (its list of sources was empty) tells its error listener
        AsyncArmPlayer empty = new AsyncArmPlayer();
        boolean[] failed = {false};
        empty.setOnErrorListener((mp, what, extra) -> {
            failed[0] = true;
            return true;
        });
        empty.setDataSource(new String[0]);
        empty.prepareAsync();
        assertTrue(AppStarter.runLooperUntil(() -> failed[0], 10000));
        empty.release();

        // in the background a sound pauses, none is started, and back in front it plays on
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String playing = (String) call(ARM, "loadAndPlay", "(ZLjava/lang/String;ZF)Ljava/lang/String;", false, TONE, false, 1f);
        scripts.awaitText(20000, "window.audioutil.onPrepared('" + playing + "')");
        game.pause().stop();
        AppStarter.runLooper(100);
        assertEquals(false, call(ARM, "isPlaying", ID + "Z", playing));
        assertEquals("", call(ARM, "loadAndPlay", "(ZLjava/lang/String;ZF)Ljava/lang/String;", false, TONE, false, 1f));
        game.restart().resume();
        assertEquals(true, call(ARM, "isPlaying", ID + "Z", playing));
        scripts.awaitText(20000, "window.audioutil.onCompleted('" + playing + "')");

        // audio focus, asked for on the way back to the front: its loss is told to the game
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        scripts.awaitText(20000, "window.AudioFocusChangeListener.onLossTransient()");

        // the single streaming player (its MediaPlayer refuses, as a device's does, what its state does not take)
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        call("com/tencent/abcmouse/audio/AudioPlayer", "play", ID + "V", TONE);
        scripts.awaitText(20000, "window.ComplexAudioEngine.onRemotePrepared()");
        scripts.awaitText(20000, "window.ComplexAudioEngine.onRemoteCompleted()");
        // paused, then played again: the track plays
        call("com/tencent/abcmouse/audio/AudioPlayer", "play", ID + "V", TONE);
        scripts.awaitText(20000, "window.ComplexAudioEngine.onRemotePrepared()");
        call("com/tencent/abcmouse/audio/AudioPlayer", "pause", "()V");
        call("com/tencent/abcmouse/audio/AudioPlayer", "play", ID + "V", TONE);
        scripts.awaitText(20000, "window.ComplexAudioEngine.onRemotePrepared()");
        scripts.awaitText(20000, "window.ComplexAudioEngine.onRemoteCompleted()");
        ShadowMediaPlayer.setCreateListener(null);
        // a track that takes 2 s to load: play leaves the screen's thread free, and the track plays once loaded
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 2000));
        long asked = SystemClock.uptimeMillis();
        call("com/tencent/abcmouse/audio/AudioPlayer", "play", ID + "V", TONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SystemClock.uptimeMillis() - asked < 2000);
        scripts.awaitText(20000, "window.ComplexAudioEngine.onRemotePrepared()");
        scripts.awaitText(20000, "window.ComplexAudioEngine.onRemoteCompleted()");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        // a sound of the game's assets, named without its extension
        call("com/tencent/abcmouse/audio/LocalAudioPlayer", "setDataSource", ID + "V", "sounds/click");
        scripts.awaitText(20000, "require('LocalAudioPlayer').onPrepared('sounds/click')");
        call("com/tencent/abcmouse/audio/LocalAudioPlayer", "play", "()V");
        scripts.awaitText(20000, "require('LocalAudioPlayer').onCompletion('sounds/click')");

        // the engine's audio players, from a URL and from the assets: ready (4, 5), then completed (3);
        // one that can't be had: error (6)
        Cocos2dxAudioPlayer engineAudio = Cocos2dxHelper.createAudioPlayer(7);
        engineAudio.setAudioURL(TONE);
        scripts.awaitText(20000, "audioEvent 7 4\naudioEvent 7 5");
        engineAudio.start();
        scripts.awaitText(20000, "audioEvent 7 3");
        Cocos2dxAudioPlayer assetAudio = Cocos2dxHelper.createAudioPlayer(8);
        assetAudio.setAudioFileName("@assets/res/raw-assets/resources/sounds/click.wav");
        scripts.awaitText(20000, "audioEvent 8 5");
        assetAudio.start();
        scripts.awaitText(20000, "audioEvent 8 3");
        Cocos2dxHelper.createAudioPlayer(10).setAudioURL(TONE.replace("tone", "missing"));
        scripts.awaitText(20000, "audioEvent 10 6");

        // the engine's video view: ready (4, 6), playing (0), completed (3); its controls' taps go to the game
        Cocos2dxVideoView video = new Cocos2dxVideoView((Cocos2dxActivity) game.get(), 9);
        video.setVideoSource("https://assets.example/artwork/video/clip.mp4", false, 0);
        scripts.awaitText(20000, "videoEvent 9 4 \nvideoEvent 9 6 ");
        video.start();
        scripts.awaitText(20000, "videoEvent 9 3 ");
        video.getCtrlView().findViewById(R.id.back_btn).performClick();
        String sent = scripts.text();
        assertTrue(sent, sent.endsWith("videoEvent 9 15 \n"));
        video.release();
    }

    private static Object call(String cls, String method, String signature, Object... args) throws Exception {
        return Cocos2dxJavascriptJavaBridge.callStaticMethod(cls, method, signature, args);
    }
}
