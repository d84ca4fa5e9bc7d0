/*
 * Downloads one URL into a directory through ABCFileDownloader and reports back through
 * OnDownloadListener. downloadWithFileName picks an environment cookie, chooses the file name,
 * makes sure the directory exists and then starts the task, passing progress, completion and
 * errors on to the listener. Setup failures are reported on the caller's thread before any task
 * starts.
 */
package com.tencent.abcmouse.util;

import android.text.TextUtils;

import com.downloader.Progress;
import com.downloader.b_2;
import com.downloader.d_2;
import com.tencent.abcmouse.downloader.ABCFileDownloader;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.wns.WnsSetting;

import java.io.File;
import java.io.IOException;

public class SimpleDownloader {
    public static final String TAG = "SimpleDownloader";
    public interface OnDownloadListener {
        void onDownloadSuccess(String path);

        void onDownloadFailed();

        void onDownloading(int progress);
    }

    private static SimpleDownloader instance = null;

    private SimpleDownloader() {
    }

    /**
     * Lazily creates the single instance under a class lock, so concurrent first calls share one
     * object.
     */
    public static SimpleDownloader getInstance() {
        synchronized (SimpleDownloader.class) {
            if (instance == null) {
                instance = new SimpleDownloader();
            }
        }

        return instance;
    }

    public void download(String url, String savePath, final OnDownloadListener listener) {
        downloadWithFileName(url, savePath, "", listener);
    }

    /**
     * The cookie is Online when WnsSetting.getDebugIp is empty and Dev otherwise. A non-empty
     * filename replaces the name taken from the URL; download passes "" to keep the URL name.
     */
    public void downloadWithFileName(String url, String savePath, String filename, final OnDownloadListener listener) {
        String cookie = "";
        if (TextUtils.isEmpty(WnsSetting.getDebugIp())) {
            cookie = "request_env=Online; ";
        } else {
            cookie = "request_env=Dev; ";
        }
        Logger.verbose(TAG, "Cookie:" + cookie);
        String name = getNameFromUrl(url);
        if (!TextUtils.isEmpty(filename)) {
            name = filename;
        }
        try {
            savePath = isExistDir(savePath);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onDownloadFailed();
            return;
        }
        if (TextUtils.isEmpty(savePath)) {
            listener.onDownloadFailed();
            return;
        }
        ABCFileDownloader.downloadSimpleDownloadTask(url, savePath, name, false, 500, "Cookie", cookie)
                .a(new d_2() {
                    @Override
                    public void onProgress(Progress progress) {
                        listener.onDownloading(progress.progress);
                    }
                })
                .a(new b_2() {
                    @Override
                    public void onDownloadComplete(String downloadId, File downloadFile, String url) {
                        // Hands the listener the absolute path of the file the downloader wrote.
                        listener.onDownloadSuccess(downloadFile.getAbsolutePath());
                    }

                    @Override
                    public void onError(com.downloader.Error error, String url) {
                        if (error != null) {
                            Logger.warn(TAG, "error=" + error.a() + " " + error.c() + " " + error.b());
                        }
                        // Failure is reported even when error is null; the error fields are only
                        // logged.
                        listener.onDownloadFailed();
                    }
                });

    }

    /**
     * Creates the directory and any missing parents, and returns the same path string unchanged.
     */
    private String isExistDir(String saveDir) throws IOException {
        File downloadFile = new File(saveDir);
        if (!downloadFile.exists()) {
            downloadFile.mkdirs();
        }
        return saveDir;
    }

    /**
     * Takes everything after the last slash, so "x/y/b.zip" gives "b.zip"; with no slash,
     * lastIndexOf returns -1 and the whole URL is used. A query part stays in the name.
     */
    private String getNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

}
