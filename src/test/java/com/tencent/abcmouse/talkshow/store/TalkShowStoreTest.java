package com.tencent.abcmouse.talkshow.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.abckit.download.FileUtils2;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TalkShowStoreTest {
    private static final String TONE = "https://assets.example/artwork/sounds/tone.wav";

    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
    private final TalkShowStore.DownloadCallback callback = new TalkShowStore.DownloadCallback() {
        @Override
        public void onDownloadSuccess(String filePath) {
            results.add(filePath);
        }

        @Override
        public void onDownloadFailed() {
            results.add("failed");
        }
    };

    @Before
    public void setUp() {
        StubServer.start();
        Robolectric.setupActivity(Cocos2dxActivity.class);
    }

    @Test
    public void downloadsOnceAndAnswersFromTheCacheByUrl() throws Exception {
        TalkShowStore.setActivityId(7);
        assertEquals("", TalkShowStore.getLocalCachePath(TONE));

        TalkShowStore.download(TONE, callback);
        String path = results.poll(20, TimeUnit.SECONDS);
        // named by the URL's MD5 and extension, in the activity's folder
        assertTrue(path, path.endsWith(File.separator + "7" + File.separator + FileUtils2.md5(TONE) + ".wav"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/sounds/tone.wav").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, TalkShowStore.getLocalCachePath(TONE));

        // cached: answered at once, on the calling thread
        TalkShowStore.download(TONE, callback);
        assertEquals(path, results.poll());

        // another activity keeps its own files
        TalkShowStore.setActivityId(8);
        assertEquals("", TalkShowStore.getLocalCachePath(TONE));
    }

    @Test
    public void aMissingFileFailsAndIsNotCached() throws Exception {
        String missing = "https://assets.example/artwork/sounds/none.mp3";
        TalkShowStore.download(missing, callback);
        assertEquals("failed", results.poll(20, TimeUnit.SECONDS));
        assertEquals("", TalkShowStore.getLocalCachePath(missing));
    }
}
