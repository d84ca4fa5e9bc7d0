/*
 * Watches the media store's image tables and hands the listener the file path of a picture judged
 * to be a screenshot. startListen registers one observer on the external and internal image URIs,
 * including their descendants, and stopListen removes it. Each change runs checkNewest on the main
 * thread. It reads only the newest row and checks its age, its keywords and the last reported
 * path.
 */
package com.tencent.abcmouse.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.tencent.abcmouse.log.Logger;

import java.util.Locale;

/**
 * Tells its listener when the user takes a screenshot: it watches the pictures the gallery
 * receives, and reports the newest one when it was added in the last seconds and its path or name
 * says "screenshot".
 */
public class MonitorScreenShot {
    private static final String TAG = "MonitorScreenShot";
    /**
     * DATE_ADDED is in seconds, so the age check compares it with the clock in seconds.
     */
    private static final long MAX_AGE_SECONDS = 10;
    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture", "screencap", "截屏", "截图"};
    private static final String[] COLUMNS = {MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_ADDED};

    private final ContentResolver resolver;
    private final ContentObserver observer;
    private OnScreenShotListener listener;
    private String lastPath;

    public interface OnScreenShotListener {
        void onShot(String imagePath);
    }

    private MonitorScreenShot(Context context) {
        resolver = context.getContentResolver();
        // The handler on the main looper makes onChange, the query and the listener call all run
        // on the main thread.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // A change that carries no URI falls back to the external image table.
                checkNewest(uri == null ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : uri);
            }
        };
    }

    public static MonitorScreenShot newInstance(Context context) {
        return new MonitorScreenShot(context);
    }

    public void setListener(OnScreenShotListener listener) {
        this.listener = listener;
    }

    public void startListen() {
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        resolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, observer);
    }

    public void stopListen() {
        resolver.unregisterContentObserver(observer);
    }

    private void checkNewest(Uri uri) {
        Cursor cursor = null;
        try {
            // Sorting by DATE_ADDED in descending order puts the newest picture in the first row,
            // and that row is the only one read.
            cursor = resolver.query(uri, COLUMNS, null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(0);
            String name = cursor.getString(1);
            long added = cursor.getLong(2);
            // A picture added 4 seconds ago passes, because the gap of 4 is at most 10. The
            // absolute value also lets a timestamp slightly ahead of the clock pass. Several
            // notifications for one file report it once, because its path then equals lastPath.
            if (Math.abs(System.currentTimeMillis() / 1000 - added) <= MAX_AGE_SECONDS
                    && isScreenShot(path + "/" + name) && !String.valueOf(path).equals(lastPath)) {
                lastPath = path;
                if (listener != null) {
                    listener.onShot(path);
                }
            }
        } catch (RuntimeException e) {
            Logger.warn(TAG, "screenshot check failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static boolean isScreenShot(String text) {
        // Locale.ROOT keeps the lowercasing the same whatever the device's language is.
        String lower = text.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
