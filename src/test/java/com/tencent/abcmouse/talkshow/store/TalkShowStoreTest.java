/*
 * Checks that TalkShowStore.download reports failure through its callback for a URL the stub
 * server does not have, and that the failed download leaves no cached path. Callback results land
 * in a blocking queue that the test polls with a timeout.
 */
package com.tencent.abcmouse.talkshow.store;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TalkShowStoreTest {
    /**
     * Capacity 4; add throws if the queue is already full.
     */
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
        // The server runs before the activity is set up and before any download is asked for.
        StubServer.start();
        Robolectric.setupActivity(Cocos2dxActivity.class);
    }

    @Test
    public void aMissingFileFailsAndIsNotCached() throws Exception {
        String missing = "https://assets.example/artwork/sounds/none.mp3";
        TalkShowStore.download(missing, callback);
        // poll returns null after 20 s, so a callback that never comes fails the assertion instead
        // of hanging the test.
        assertEquals("failed", results.poll(20, TimeUnit.SECONDS));
        // The store answers an empty string for a URL that has no local copy.
        assertEquals("", TalkShowStore.getLocalCachePath(missing));
    }
}
