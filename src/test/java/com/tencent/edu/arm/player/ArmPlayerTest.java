package com.tencent.edu.arm.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tencent.edu.arm.player.proxy.LocalFilePlayCache;
import com.tencent.edu.arm.player.view.ARMVideoView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArmPlayerTest {
    private static final String MEDIA = "https://assets.example/artwork/";

    @Rule
    public TemporaryFolder cacheDir = new TemporaryFolder();

    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        StubServer.start();
        // The host's MediaPlayer decodes nothing: it is told that every file plays for 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ARMVideoView.enablePlayCache();
        ARMVideoView.setPlayCachePath(cacheDir.getRoot().getPath());
    }

    private AsyncArmPlayer play(String url) {
        AsyncArmPlayer player = new AsyncArmPlayer();
        player.setPlayProxy(new LocalFilePlayCache());
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnInfoListener((mp, what, extra) -> events.add("info " + what));
        player.setOnCompletionListener(mp -> events.add("completed"));
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra));
        player.setDataSource(url);
        player.prepareAsync();
        return player;
    }

    /** Runs the main looper, and with it the host's clock, until done or 10 s have passed. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void asyncPlayerPlaysServedMediaThroughThePlayCache() throws Exception {
        String url = MEDIA + "sounds/tone.wav";
        play(url);
        runUntil(() -> events.contains("completed"));
        assertEquals(Arrays.asList("prepared", "info 10002", "completed"), events);
        assertTrue(ARMPlayer.isMediaCached(url));
    }

    @Test
    public void errorAnswerReachesOnErrorListener() throws Exception {
        String url = MEDIA + "sounds/missing.wav";
        play(url);
        runUntil(() -> !events.isEmpty());
        assertEquals(Arrays.asList("error 1 404"), events);
        assertFalse(ARMPlayer.isMediaCached(url));
    }

    @Test
    public void resetWhilePlayingThenPrepareAsyncPlaysTheMediaAgain() throws Exception {
        AsyncArmPlayer player = play(MEDIA + "sounds/tone.wav");
        runUntil(() -> events.contains("info 10002"));
        // as ArmAudioPlayerController.play does with a player that is playing
        assertTrue(player.isPlaying());
        player.reset();
        player.prepareAsync();
        runUntil(() -> events.contains("completed"));
        assertEquals(Arrays.asList("prepared", "info 10002", "prepared", "info 10002", "completed"), events);
    }

    @Test
    public void downloadsAnMp4IntoThePlayCacheReportingProgress() throws Exception {
        String url = MEDIA + "video/clip.mp4";
        String[] playPath = new String[1];
        ARMDownload download = ARMDownload.getInstance().setListener(new ARMDownload.OnDownloadListener() {
            @Override
            public void downloadBegin(ARMDownload dl, ARMDownloadMedia media) {
                events.add("begin " + media.tid);
            }

            @Override
            public void downloadProgress(ARMDownload dl, ARMDownloadMedia media) {
                events.add("progress " + media.downloadSize + "/" + media.size);
            }

            @Override
            public void downloadError(ARMDownload dl, ARMDownloadMedia media, int error, String errorMsg) {
                events.add("error " + error);
            }

            @Override
            public void downloadFinish(ARMDownload dl, ARMDownloadMedia media) {
                playPath[0] = media.playPath;
                events.add("finish " + media.url);
            }

            @Override
            public void downloadEnd(ARMDownload dl, ARMDownloadMedia media) {
                events.add("end");
            }
        });
        int tid = download.downloadMp4(url);
        runUntil(() -> events.contains("finish " + url));
        assertEquals(Arrays.asList("begin " + tid, "progress 144/144", "finish " + url), events);
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/video/clip.mp4").toPath()),
                Files.readAllBytes(new File(playPath[0]).toPath()));
        assertTrue(ARMPlayer.isMediaCached(url));
    }
}
