/*
 * Caches lyrics JSON per video in two layers: an in-memory LRU map of JSON strings keyed by video
 * id, and one UTF-8 text file per video in the lyrics storage directory. preloadLyrics fetches
 * lyrics over WnsHttp and passes the payload's lyrics object to cacheLyrics, which fills both
 * layers. loadLyrics reads them back on a thread-pool thread, memory first and file second. The
 * read helpers return their result through the shared static lyricsJson, so they are only called
 * while holding the class lock.
 */
package com.tencent.abcmouse.video;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.LruCache;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wnshttp.WnsHttp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage memory and file cache of lyrics
 */
public class LyricsCache {

    /**
     * Invoked on the background thread that did the lookup, and not invoked at all when neither
     * cache layer yields lyrics.
     */
    interface LyricsCallback {
        void onLyricsLoaded(JSONObject lyrics);
    }

    /**
     * Overwritten by each successful read, so loadLyrics copies it into a local while still
     * holding the class lock.
     */
    protected static JSONObject lyricsJson;
    /**
     * Size is counted in string characters, so the cache holds about one million characters in
     * total and evicts the least recently used videos beyond that.
     */
    private static final LruCache<String, String> memoryCache = new LruCache<String, String>( 1024 * 1024) {
        @Override
        protected int sizeOf(String key, String value) {
            return value.length();
        }
    };

    /**
     * Preload video lyrics
     */
    public static void preloadLyrics(String lyricsUrl, final String videoId, final String body) {
        ABCWnsTransferCallback wnsTransferCallback = new ABCWnsTransferCallback() {
            @Override
            public void onTransferData(String url, String result, boolean isSuccess) {
                // A successful response must carry the lyrics at payload.lyrics; a missing key or
                // bad JSON is only printed and nothing is cached.
                if (isSuccess) {
                    Logger.info("LyricsLoader", "preloadLyrics: result.body = " + result);
                    try {
                        JSONObject data = new JSONObject(result);
                        cacheLyrics(data.getJSONObject("payload").getJSONObject("lyrics"), videoId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.error("LyricsLoader", "onTransferData=" + result.toString());
                }
            }
        };

        // With videoId abc the query becomes arguments=[abc].
        String argumentsFormat="arguments=[%s]";

        WnsHttp.requestWnsHttpForNative(
                0,
                lyricsUrl,
                String.format(argumentsFormat, videoId),
                body, wnsTransferCallback);
    }

    /**
     * Save lyrics to memory cache and file cache
     */
    protected static void cacheLyrics(JSONObject lyrics, String videoId) {
        if (lyrics == null) {
            return;
        }

        String lyricsStr = lyrics.toString();

        // LruCache throws on null keys or values, so the memory put is skipped for a null id.
        if (null != videoId && null != lyricsStr) {
            memoryCache.put(videoId, lyricsStr);
        }
        Logger.info("LyricsLoader", "Wrote lyrics to memory cache: " + videoId);

        File cacheFile = getCacheFile(videoId);
        if (null != cacheFile) {
            try {
                // Each call overwrites the whole file, so the newest download replaces older
                // lyrics for the same video.
                try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                    fos.write(lyricsStr.getBytes("UTF-8"));
                    Logger.info("LyricsLoader", "Wrote lyrics to file cache: " + videoId);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Load and put lyrics to callback
     * 1.read lyrics cache json
     * 2.notify callback.onLyricsLoaded(lyricsJson)
     */
    @SuppressLint("StaticFieldLeak")
    public static void loadLyrics(final String videoId, final LyricsCallback callback) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                JSONObject result = null;
                // The lock covers both the read and the copy into result, so a concurrent load
                // cannot replace lyricsJson in between; the callback runs after the lock is
                // released, so a slow callback does not block other loads.
                synchronized (LyricsCache.class) {
                    // The file is read only when the memory lookup misses or fails to parse, and a
                    // file hit is not put back into the memory cache.
                    if (readMemoryCache(videoId) || readFileCache(videoId)) {
                        result = lyricsJson;
                    }
                }
                if (result != null){
                    try{
                        callback.onLyricsLoaded(result);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Read lyrics string from memory cache and convert to JSONObject
     */
    private static boolean readMemoryCache(String videoId) {
        String cacheItem = null;
        if (!TextUtils.isEmpty(videoId)) {
            cacheItem = memoryCache.get(videoId);
        }
        if (null == cacheItem) {
            return false;
        }
        try {
            lyricsJson = new JSONObject(cacheItem);
            Logger.info("LyricsLoader", "Read lyrics from memory cache: " + videoId);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static File getCacheDir() {
        File lyricsDir = new File(StoragePaths.getLyricsDir(GlobalContext.getContext()));
        // mkdirs returns true only when it created the directory, so an existing one is accepted
        // through isDirectory; anything else yields null and disables the file layer.
        return lyricsDir.mkdirs() || lyricsDir.isDirectory() ? lyricsDir : null;
    }

    private static File getCacheFile(String videoId) {
        File baseDir = getCacheDir();
        return baseDir == null ? null : new File(baseDir, videoId + ".txt");
    }

    /**
     * Read lyrics JSONObject from lyrics cache file
     */
    private static boolean readFileCache(String videoId) {
        File cacheFile = getCacheFile(videoId);
        if (cacheFile != null && cacheFile.exists()) {
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                try (FileInputStream inputStream = new FileInputStream(cacheFile)) {
                    int bufferSize = 4096;
                    byte[] buffer = new byte[bufferSize];
                    int len;
                    // All bytes are collected before decoding, so a multi-byte UTF-8 character
                    // split across two 4096-byte reads still decodes correctly.
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                    lyricsJson = new JSONObject(outputStream.toString("UTF-8"));
                    Logger.info("LyricsLoader", "Read lyrics from file cache: " + videoId);
                    return true;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
