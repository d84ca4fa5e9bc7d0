package com.tencent.abcmouse.talkshow.store;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.abckit.download.FileUtils2;
import com.tencent.abckit.download.HttpFetcher;
import com.tencent.abcmouse.log.Logger;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The talk show's downloads (teacher videos, pictures, music), cached by URL: each URL is fetched
 * once into the current activity's folder under the talk show's download folder, named by the
 * URL's MD5 and extension, and answered from there afterwards. Requests for a URL that is on its
 * way wait for that one fetch. Callbacks run on the fetching thread, or at once when cached.
 */
public class TalkShowStore {
    private static final String TAG = "TalkShowStore";

    public interface DownloadCallback {
        void onDownloadSuccess(String filePath);

        void onDownloadFailed();
    }

    private static long activityId;
    private static final Map<String, List<DownloadCallback>> pending = new HashMap<>();

    public static synchronized void setActivityId(long id) {
        activityId = id;
    }

    /**
     * The cached file of url, or "" when it isn't downloaded.
     */
    public static String getLocalCachePath(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        File file = cacheFile(url);
        return file.exists() ? file.getPath() : "";
    }

    public static void download(final String url, DownloadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            callback.onDownloadFailed();
            return;
        }
        final File file = cacheFile(url);
        if (file.exists()) {
            callback.onDownloadSuccess(file.getPath());
            return;
        }
        synchronized (TalkShowStore.class) {
            List<DownloadCallback> waiting = pending.get(url);
            if (waiting != null) {
                waiting.add(callback);
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(callback);
            pending.put(url, waiting);
        }
        new HttpFetcher().fetch(url, file.getParent(), file.getName(), new com.tencent.abckit.download.DownloadCallback() {
            @Override
            public void onSuccess(String outputPath) {
                for (DownloadCallback c : takeWaiting(url)) {
                    c.onDownloadSuccess(outputPath);
                }
            }

            @Override
            public void onFailure(String errMsg) {
                Logger.warn(TAG, "download failed " + url + " " + errMsg);
                for (DownloadCallback c : takeWaiting(url)) {
                    c.onDownloadFailed();
                }
            }
        });
    }

    /**
     * Forgets the callbacks of downloads still on their way (their files are still kept).
     */
    public static synchronized void clearStore() {
        pending.clear();
    }

    private static synchronized List<DownloadCallback> takeWaiting(String url) {
        List<DownloadCallback> waiting = pending.remove(url);
        return waiting != null ? waiting : new ArrayList<DownloadCallback>();
    }

    private static synchronized File cacheFile(String url) {
        String extension = FileUtils2.getExtension(url);
        String name = FileUtils2.md5(url) + (TextUtils.isEmpty(extension) ? "" : "." + extension);
        return new File(new File(downloadDir(), String.valueOf(activityId)), name);
    }

    /**
     * talkshow/download in the app's external files (internal cache without external storage).
     */
    private static File downloadDir() {
        Context context = Cocos2dxActivity.getContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getCacheDir();
        }
        return new File(base, "talkshow" + File.separator + "download");
    }
}
