/*
 * Runs on the main thread after pauseDownload. If a listener is still attached, it reports error
 * 1283 with the singleton's bookCode, then detaches the listener and bookCode so later download
 * events reach no one.
 */
package com.quanozo.saassdk;

public class PauseDownloadTask implements Runnable {

    public final DownloadCallback owner;

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onError(DownloadCallback.SingletonHolder.instance.bookCode, 1283, "下载已暂停");
            owner.listener = null;
            owner.bookCode = null;
            DownloadCallback.downloading = false;
        }
    }

    public PauseDownloadTask(DownloadCallback owner) {
        this.owner = owner;
    }
}
