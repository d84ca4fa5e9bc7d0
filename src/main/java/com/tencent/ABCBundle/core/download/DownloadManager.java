/*
 * Shares one download per URL among concurrent requests: the first request for a URL starts a
 * transfer, and later requests for the same URL only register their callback, which then receives
 * the same progress and outcome. A transfer goes through the optional delegate first; if the
 * delegate reports an error, the same download restarts through OkHttpUtil. Callbacks live in a
 * map keyed by URL, and success or final error removes the URL's entry so the next request starts
 * a fresh transfer. The single shared instance comes from getInstance.
 */
package com.tencent.ABCBundle.core.download;

import com.tencent.ABCBundle.util.Logger;
import com.tencent.ABCBundle.util.OkHttpUtil;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class DownloadManager implements Downloader{
    /**
     * volatile makes a thread that sees a non-null value outside the lock also see the fully
     * constructed object.
     */
    private static volatile DownloadManager instance;

    /**
     * When null, each new transfer goes straight to innerDownload.
     */
    private Downloader delegate = null;
    /**
     * URL to the callbacks waiting on it; a present key means a transfer for that URL is in
     * flight, and keys are only added or removed while holding this map's lock.
     */
    private Map<String, Set<OkHttpUtil.HttpCallback>> callbacks = null;

    private DownloadManager(){
        callbacks = new ConcurrentHashMap<>();
    }

    /**
     * Affects only transfers started after the call; a URL already in flight keeps the route it
     * started on.
     */
    public void setDelegate(Downloader delegate){
        this.delegate = delegate;
    }

    /**
     * Double-checked locking: the lock is only taken while no instance exists yet.
     */
    public static DownloadManager getInstance(){
        if (instance == null){
            synchronized (DownloadManager.class){
                if (instance == null){
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void download(String url, File file, int threadCount, int blockSize, OkHttpUtil.HttpCallback callback) {
        // Only the first caller for a URL starts a transfer; duplicate callers return here with
        // their callback queued for the shared result.
        if (!addCallback(url, callback)){

            if (delegate == null){
                innerDownload(url, file, threadCount, blockSize);
            }else{
                // The wrapper fans the delegate's events out to every callback registered for the
                // URL, not just the one passed in.
                delegate.download(url, file, threadCount, blockSize, new OkHttpUtil.HttpCallback() {
                    @Override
                    public void onError(int code, String msg) {
                        // Callers are not told about the delegate's failure; their entry stays
                        // registered, so the fallback's result reaches them instead.
                        Logger.info("ABDownloader", "outdownload " +
                                "error: code:" + code + ",msg:" + msg + ",start inner download," +
                                "url = " + url);
                        // if download error from outer
                        // use internal download
                        innerDownload(url, file, threadCount, blockSize);
                    }

                    @Override
                    public void onSuccess(String response) {
                        Logger.info("ABDownloader", "outdownload onResponse:" + response + "," +
                                "url = " + url);
                        notifyResponse(url, response);
                    }

                    @Override
                    public void onProgress(int total, int downloaded) {
                        Logger.info("ABDownloader", "outdownload onProgress: total:" + total + "" +
                                ",downloaded:" + downloaded);
                        notifyProgress(url, total, downloaded);
                    }
                });
            }
        }
    }

    /**
     * Adds the callback for url. Returns true if a download for url was already in flight.
     */
    private boolean addCallback(String url, OkHttpUtil.HttpCallback callback){
        // The lookup and insert must be atomic with the removal in notifyResponse and notifyError,
        // or two callers could both see no entry and start two transfers.
        synchronized (callbacks){
            Set<OkHttpUtil.HttpCallback> cb = callbacks.get(url);
            boolean inFlight = cb != null;
            if (!inFlight){
                cb = new CopyOnWriteArraySet<>();
                callbacks.put(url, cb);
            }
            // The set stores a callback object only once even if it is registered twice;
            // copy-on-write lets notifyProgress iterate while other threads add.
            cb.add(callback);
            return inFlight;
        }
    }

    /**
     * The only path whose failure reaches callers, through notifyError.
     */
    private void innerDownload(final String url, final File file, final int threadCount, final int blockSize){
        Logger.info("ABDownloader", "start innerDownload");
        OkHttpUtil.download(url, file, threadCount, blockSize, new OkHttpUtil.HttpCallback() {
            @Override
            public void onError(int code, String msg) {
                Logger.error("ABDownloader", "inner download error,code:" + code + ",msg:" +
                        msg + ",url:" + url);
                notifyError(url, code, msg);
            }

            @Override
            public void onSuccess(String response) {
                Logger.info("ABDownloader", "inner download response," + response + ",url:" + url);
                notifyResponse(url, response);
            }

            @Override
            public void onProgress(int total, int downloaded) {
                Logger.info("ABDownloader", "inner download onProgress: total:" + total + "," +
                        "downloaded:" + downloaded);
                notifyProgress(url, total, downloaded);
            }
        });
    }

    private void notifyProgress(String url, int total, int downloaded){
        // Read without the lock and without removing the entry; a callback added mid-transfer only
        // receives progress from that point on.
        Set<OkHttpUtil.HttpCallback> cb = callbacks.get(url);
        if (cb != null){
            for (OkHttpUtil.HttpCallback h: cb){
                // A throwing callback is logged and skipped so the others are still notified.
                try{
                    h.onProgress(total, downloaded);
                }catch (Exception e){
                    Logger.info("ABDownloader", "callback onProgress:" + e.getMessage());
                }
            }
        }
    }

    private void notifyResponse(String url, String response){
        Set<OkHttpUtil.HttpCallback> cb;
        // Taking and removing the entry under the lock means a download call after this point
        // starts a new transfer instead of joining a finished one; callbacks then run outside the
        // lock.
        synchronized (callbacks){
            cb = callbacks.get(url);
            callbacks.remove(url);
        }
        if (cb != null){
            for (OkHttpUtil.HttpCallback h: cb){
                try{
                    h.onSuccess(response);
                }catch (Exception e){
                    Logger.info("ABDownloader", "callback onResponse:" + e.getMessage());
                }
            }
        }
    }

    private void notifyError(String url, int code, String msg){
        Set<OkHttpUtil.HttpCallback> cb;
        // Same take-and-remove as notifyResponse, so a failed URL can be requested again.
        synchronized (callbacks){
            cb = callbacks.get(url);
            callbacks.remove(url);
        }
        if (cb != null){
            for (OkHttpUtil.HttpCallback h: cb){
                try{
                    h.onError(code, msg);
                }catch (Exception e){
                    Logger.info("ABDownloader", "callback onError:" + e.getMessage());
                }
            }
        }
    }
}
