/*
 * Replacement, on the host (Robolectric), for the native downloader behind ARMDownload (the
 * player's native library): its MP4 download and stop done in Java. A task fetches its URL whole
 * into the play cache file of that URL, which becomes the media's playPath, and reports begin,
 * progress, finish, error or stop through ARMDownload.onNativeInvoke, as the native library does.
 * The other natives (settings, HLS and TS-list tasks, which nothing starts) stay no-ops.
 */
package com.tencent.edu.arm.player;

import android.os.Bundle;

import com.tencent.edu.arm.player.proxy.LocalFilePlayCache;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(value = ARMDownload.class, isInAndroidSdk = false)
public class ShadowARMDownload {
    private static final int MSG_RESUME = 100;
    private static final int MSG_STOP = 300;
    private static final int MSG_ERROR = 500;
    private static final int MSG_FINISH = 600;
    private static final int MSG_PROGRESS = 900;
    private static final AtomicInteger sNextTid = new AtomicInteger(1);
    /** ARMDownload's receiver of the native side's events, looked up once. */
    private static final Method ON_NATIVE_INVOKE;

    static {
        try {
            ON_NATIVE_INVOKE = ARMDownload.class.getDeclaredMethod("onNativeInvoke", Object.class, int.class, Bundle.class);
            ON_NATIVE_INVOKE.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private final Map<Integer, Thread> mTasks = new ConcurrentHashMap<>();
    private Object mWeakThis;

    @Implementation
    protected void native_download_setup(Object downloadThis) {
        mWeakThis = downloadThis;
    }

    @Implementation
    protected int native_download_mp4_start(String url) {
        int tid = sNextTid.getAndIncrement();
        File file = LocalFilePlayCache.cacheFile(url);
        Thread task = new Thread(() -> {
            post(MSG_RESUME, tid, url, file, 0, 0, 0, null);
            try {
                ARMPlayer.fetch(url, null, file, LocalFilePlayCache.cacheKey(url),
                        (done, total) -> post(MSG_PROGRESS, tid, url, file, total, done, 0, null));
                post(MSG_FINISH, tid, url, file, file.length(), file.length(), 0, null);
            } catch (ARMPlayer.FetchError e) {
                if (mTasks.containsKey(tid)) {
                    post(MSG_ERROR, tid, url, file, 0, 0, e.code, e.getMessage());
                } else {
                    post(MSG_STOP, tid, url, file, 0, 0, 0, null);
                }
            }
            mTasks.remove(tid);
        }, "ARMDownload:" + tid);
        mTasks.put(tid, task);
        task.start();
        return tid;
    }

    @Implementation
    protected void native_download_stop(int tid) {
        Thread task = mTasks.remove(tid);
        if (task != null) {
            task.interrupt();
        }
    }

    private void post(int type, int tid, String url, File file, long size, long done, int code, String msg) {
        Bundle bundle = new Bundle();
        bundle.putInt("tid", tid);
        bundle.putInt("errorCode", code);
        bundle.putString("errorMsg", msg);
        bundle.putString("url", url);
        bundle.putString("playPath", file.getPath());
        bundle.putLong("totalSize", size);
        bundle.putLong("downloadedSize", done);
        try {
            ON_NATIVE_INVOKE.invoke(null, mWeakThis, type, bundle);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
