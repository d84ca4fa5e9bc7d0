package com.tencent.abcmouse.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.tencent.abcmouse.AppStarter;
import com.tencent.abcmouse.R;
import com.tencent.abcmouse.system.StoragePaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ServerLog;

/**
 * The game's video calls (NativeVideo) on the started app: each screen plays through the ARM player
 * (the gateway stand-in answers start_activity and GameV2Start, the media CDN stand-in serves the
 * clip) and tells the game.
 */
@RunWith(RobolectricTestRunner.class)
@Category(AppStarter.StartedApp.class)
public class NativeVideoTest {
    private static final String CLS = "com/tencent/abcmouse/video/NativeVideo";
    private static final String JSON_ARG = "(Ljava/lang/String;)V";
    private static final String MEDIA = "https://assets.example/artwork/";
    private static final String CLIP = MEDIA + "video/clip.mp4";
    private final File scripts = new File(System.getProperty("cocos.scripts", "target/cocos-scripts.txt"));
    private long seen;

    @Test
    public void gameVideosPlayToTheEndAndTellTheGame() throws Exception {
        AppStarter.startConnected();
        // the host's player is told that media plays 1.5 s, so that a progress tick (each second) comes while it plays
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        network(ConnectivityManager.TYPE_WIFI);
        seen = scripts.length();

        // a fixed URL: played to the end, the ticket shown, the close told
        ServerLog gateway = new ServerLog(ServerLog.GATEWAY);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // the host's player is told the video's size too
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
        playToTheEnd(open("openVideo", "(Ljava/lang/String;ZLjava/lang/String;)V", CLIP, "false",
                new JSONObject().put("needCloseCallback", true).toString()));
        ShadowMediaPlayer.setCreateListener(null);
        String sent = sent();
        assertTrue(sent, sent.contains("window.ticketutil.show('0',{\"duration\":1.5"));
        assertTrue(sent, sent.contains("window.VideoUtil.onVideoClosed(false)"));
        // its media report gives the video's width, not the screen's
        assertTrue("width", AppStarter.runLooperUntil(() -> !gateway.requests("abcmouse.extra.dcreport", "dc03824",
                "\"video_resolution\":\"640x").isEmpty(), 20000));
        // and its height, not the screen's
        assertTrue("height", AppStarter.runLooperUntil(() -> !gateway.requests("abcmouse.extra.dcreport", "dc03824",
                "\"video_resolution\":\"640x360\"").isEmpty(), 20000));

        // offline, the same URL plays from the play cache
        network(-1);
        ActivityController<ArmVideoActivity> offline = open("openVideo", "(Ljava/lang/String;ZLjava/lang/String;)V",
                CLIP, "false", "{}");
        assertEquals(View.GONE, offline.get().findViewById(R.id.net_error_root).getVisibility());
        playToTheEnd(offline);
        network(ConnectivityManager.TYPE_WIFI);

        // activity mode: start_activity gives the path and the lyrics, which show while it plays; a lesson's
        // video logs its start to AOFL (an HTTP request over the channel)
        ServerLog aofl = ServerLog.host("game-events.example");
        JSONObject request = new JSONObject().put("activity_id", "21").put("lesson_id", "5").put("cdnRootVideo", MEDIA)
                .put("needCloseCallback", true).put("lesson_seq", "2");
        ActivityController<ArmVideoActivity> lesson = open("showVideo", JSON_ARG, request.toString());
        TextView lyric = lesson.get().findViewById(R.id.lyric_txt);
        assertTrue("lyric", AppStarter.runLooperUntil(() -> "hi ".equals(lyric.getText().toString()), 20000));
        playToTheEnd(lesson);
        sent = sent();
        assertTrue(sent, sent.contains("window.ticketutil.show('1',{\"duration\":1.5,\"activity_id\":21"));
        assertTrue("AOFL", AppStarter.runLooperUntil(() -> !aofl.lines(
                "/apis/abc/0.1/json/GameEvent/Log/init arguments=[21,\"GameEvent\",\"PhaseStart\"").isEmpty(), 20000));

        // lyrics preloaded for it (the web server's file) are shown when it plays offline from its cache;
        // a URL the server has no file for caches nothing
        Cocos2dxJavascriptJavaBridge.callStaticMethod(CLS, "preloadLyrics",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", "https://kidsapp.example/lyrics/21.json", "21", "uin=1");
        File lyrics = new File(StoragePaths.getLyricsDir(RuntimeEnvironment.getApplication()), "21.txt");
        assertTrue("preloaded", AppStarter.runLooperUntil(() -> new String(Files.readAllBytes(lyrics.toPath()),
                StandardCharsets.UTF_8).contains("\"y\""), 20000));
        Cocos2dxJavascriptJavaBridge.callStaticMethod(CLS, "preloadLyrics",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", "https://kidsapp.example/lyrics/22.json", "22", "");
        assertTrue("404", AppStarter.runLooperUntil(() -> AppStarter.tinylog().contains("404 Not Found"), 20000));
        assertFalse(new File(lyrics.getParentFile(), "22.txt").exists());
        network(-1);
        ActivityController<ArmVideoActivity> cached = open("showVideo", JSON_ARG, request.toString());
        TextView cachedLyric = cached.get().findViewById(R.id.lyric_txt);
        assertTrue("preloaded lyric", AppStarter.runLooperUntil(() -> "yo ".equals(cachedLyric.getText().toString()), 20000));
        playToTheEnd(cached);
        network(ConnectivityManager.TYPE_WIFI);

        // the theater: favourite, then next, then the locked entry closes the page
        JSONArray list = new JSONArray()
                .put(new JSONObject().put("cid", "31").put("title", "One").put("isFavorite", false).put("isLocked", false))
                .put(new JSONObject().put("cid", "32").put("title", "Two").put("isFavorite", true).put("isLocked", false))
                .put(new JSONObject().put("cid", "33").put("title", "Three").put("isFavorite", false).put("isLocked", true));
        JSONObject theaterRequest = new JSONObject().put("activity_id", "31").put("cdnRootVideo", MEDIA)
                .put("totalTheaterData", list.toString());
        ActivityController<TheaterArmVideoActivity> theater = open("showVideo", JSON_ARG, theaterRequest.toString());
        TheaterArmVideoActivity screen = theater.get();
        TextView title = screen.findViewById(R.id.video_title);
        assertEquals("One", title.getText().toString());
        assertTrue("playing", AppStarter.runLooperUntil(() -> screen.player.isPlaying(), 20000));
        screen.findViewById(R.id.favorite_btn).performClick();
        assertTrue("favourite", AppStarter.runLooperUntil(() -> sent().contains("updateFavoriteStatus(true,31)"), 20000));
        AppStarter.runLooper(600);
        screen.findViewById(R.id.play_next_btn).performClick();
        assertTrue("next", AppStarter.runLooperUntil(() -> "Two".equals(title.getText().toString())
                && screen.player.getUrl().equals(CLIP) && screen.player.isPlaying(), 20000));
        AppStarter.runLooper(600);
        screen.findViewById(R.id.play_next_btn).performClick();
        assertTrue(screen.isFinishing());
        finish(theater);
        sent = sent();
        assertTrue(sent, sent.contains("window.TheaterVideoListViewController.playRestricted()"));
        assertTrue(sent, sent.contains("window.Scheme.closeTicketForNativeVideo()"));

        // with a time limit, the theater closes after the video that is playing when time is up
        ActivityController<TheaterArmVideoActivity> limited = open("showVideo", JSON_ARG,
                theaterRequest.put("timeLimit", 1).toString());
        playToTheEnd(limited);
        sent = sent();
        assertTrue(sent, sent.contains("callEndActivity(1,") && !sent.contains("playRestricted"));
        assertEquals(sent, 1, sent.split("callEndActivity\\(", -1).length - 1);

        // the storybook plays new_video_path; on mobile data it waits for the user's choice
        network(ConnectivityManager.TYPE_MOBILE);
        ActivityController<Activity> book = open("showVideoByType", JSON_ARG, new JSONObject().put("video_type", 1)
                .put("activity_id", "41").put("cdnRootVideo", MEDIA).toString());
        ArmVideoActivity bookScreen = (ArmVideoActivity) book.get();
        assertTrue("prepared", AppStarter.runLooperUntil(() -> bookScreen.isPreparedFlag, 20000));
        AppStarter.runLooper(300);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertFalse(bookScreen.player.isPlaying());
        alert.findViewById(R.id.btn_neg).performClick();
        playToTheEnd(book);
        network(ConnectivityManager.TYPE_WIFI);
        assertTrue(sent().contains("window.ticketutil.show('1',"));

        // thinking training: GameV2Start names the clip under cdnRootVideo, played at normal speed
        playToTheEnd(open("showVideoByType", JSON_ARG, new JSONObject().put("video_type", 2)
                .put("activity_id", "42").put("cdnRootVideo", "https://assets.example/artwork").toString()));
        sent = sent();
        assertTrue(sent, sent.contains("\"duration\":\"1.5\",\"activity_id\":42") && sent.contains("\"game_id\":\"1\""));

        // an unknown video type is refused
        Cocos2dxJavascriptJavaBridge.callStaticMethod(CLS, "showVideoByType", JSON_ARG, "{\"video_type\":9}");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a local file plays in LocalVideoActivity, which closes at its end
        ActivityController<LocalVideoActivity> local = open("openVideo", "(Ljava/lang/String;ZLjava/lang/String;)V",
                "/sdcard/clip.mp4", "true", "{}");
        VideoView view = local.get().findViewById(R.id.video_view);
        assertEquals("/sdcard/clip.mp4", shadowOf(view).getVideoPath());
        shadowOf(view).getOnPreparedListener().onPrepared(null);
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(local.get().isFinishing());
        finish(local);
    }

    /** The game's NativeVideo call, then the activity it started, launched as the system does. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> open(String method, String signature, Object... args)
            throws Exception {
        Cocos2dxJavascriptJavaBridge.callStaticMethod(CLS, method, signature, args);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static void playToTheEnd(ActivityController<? extends Activity> screen) throws Exception {
        assertTrue("played to the end", AppStarter.runLooperUntil(() -> screen.get().isFinishing(), 30000));
        finish(screen);
    }

    private static void finish(ActivityController<? extends Activity> screen) throws Exception {
        screen.pause().stop().destroy();
        AppStarter.runLooper(300);
    }

    /** The device's network: a ConnectivityManager type, or -1 for none. */
    private static void network(int type) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The scripts the app sent to the game since the last call. */
    private String sent() throws Exception {
        byte[] all = Files.readAllBytes(scripts.toPath());
        String text = new String(all, (int) seen, all.length - (int) seen, StandardCharsets.UTF_8);
        seen = all.length;
        return text;
    }
}
