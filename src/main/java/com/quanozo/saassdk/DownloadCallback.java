/*
 * Relays the native viewer's download events to one IDownloadListener for the book in bookCode,
 * always on the main thread. The holder's single instance serves as the viewer callback; the
 * static downloading flag is set by progress notices and cleared by finish, pause and permission
 * failure. A permission-success notice posts onStart and starts the download, after which progress
 * and finish notices follow. State codes 8 to 10 and permission failure become onError calls.
 * Posted callbacks read listener and bookCode when they run, so clearing them silences every event
 * still queued.
 */
package com.quanozo.saassdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.quanozo.BookViewerCallback;
import cn.quanozo.QuanoZoViewer;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadCallback implements BookViewerCallback{

    /**
     * Holds the shared instance, created when this holder class is first used.
     */
    public static class SingletonHolder {
        public static final DownloadCallback instance = new DownloadCallback();
    }

    /**
     * Static, so it is shared by every instance; pauseDownload acts only while it is true.
     */
    public static boolean downloading;//下载进行中

    public IDownloadListener listener;
    public String bookCode;

    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Does nothing unless a download is running. Otherwise it pauses the native download and
     * clears the flag at once, so a second call is ignored. It then queues PauseDownloadTask,
     * which reports the pause and detaches the listener.
     */
    public void pauseDownload() {
        if (downloading) {
            QuanoZoViewer.pauseDownload();
            downloading = false;
            mainHandler.post(new PauseDownloadTask(this));
        }
    }



    /**
     * The listener is checked only when the runnable runs on the main thread, so one cleared in
     * the meantime drops the error.
     */
    public final void notifyError(int errorCode, String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(bookCode, errorCode, message);
                }
            }
        });
    }

    @Override
    public View getHudView(ViewGroup parent) {
        return null;
    }

    @Override
    public void isViewerReady(boolean isHandlerReady) {

    }

    @Override
    public void onBookDownloadFinish() {
        ViewerUtils.logInfo("TAG", "download finish");
        downloading = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFinish(bookCode);
                }
            }
        });
    }

    @Override
    public void onBookDownloadProgress(final float progress) {
        ViewerUtils.logInfo("TAG", "download progress:" + progress);
        // Each progress notice marks the download as running, which is what lets pauseDownload
        // take effect.
        downloading = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(bookCode, progress);
                }
            }
        });
    }

    @Override
    public void onBookEnd() {

    }

    @Override
    public void onClassModeEnd() {

    }

    @Override
    public void onClassModeResult(String[] strings) {

    }

    @Override
    public void onControllDeaconPlay() {

    }

    @Override
    public void onMemoryOverflow() {

    }

    @Override
    public void onPageStateNotice(int i, int i1) {

    }

    @Override
    public void onStateCodeNotice(int state) {
        ViewerUtils.logInfo("EllaReaderDownload","onStateCodeNotice, state=" + state);
        // Only states 8, 9 and 10 are reported, and 9 and 10 share error 1284; every other state
        // is only logged.
        if(state == 8){ //网络异常
            notifyError(1281, "网络异常");
        }else if(state == 9){ //获取签名密钥失败
            notifyError(1284, "获取签名密钥失败");
        }else if(state == 10){ //获取下载链接失败
            notifyError(1284, "获取下载链接失败");
        }
    }

    @Override
    public void onSubtitleDeacon(String s) {

    }

    @Override
    public void onSubtitleSelect(Object[] selectIndex) {

    }

    @Override
    public void onSubtitleSplit(int x, int y, Object[] num, String str) {

    }

    @Override
    public void onTipsEnable(boolean b) {

    }

    @Override
    public void onTipsShow(boolean b) {

    }

    @Override
    public void onViewerNotice(int code) {

    }

    @Override
    public void onViewerReadPermissionNotice(int code, final String response) {
        ViewerUtils.logInfo("MainActivity","type=" + code + " onViewerReadPermissionNotice: " + response);
        if(code == 11){//请求权限成功
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStart(bookCode);
                    }
                }
            });
            // onStart is posted before the download starts, so on the main queue it comes ahead of
            // any progress posted by later notices.
            QuanoZoViewer.startDownload();
        }else if(code == 12){ //请求权限失败
            // On failure the flag is cleared and the read permission released before the error
            // reaches the listener.
            downloading = false;
            QuanoZoViewer.releaseReadPermissions();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        String remark = null;
                        try {
                            // remark stays null for an empty or non-JSON response; optString gives
                            // an empty string when the JSON object has no remark.
                            if(!TextUtils.isEmpty(response)){
                                JSONObject jsonObject = new JSONObject(response);
                                remark = jsonObject.optString("remark");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An exact "联网超时" gives 1281, the same code as network state 8. Otherwise
                        // 1282 carries the JSON remark, or the raw response when there is no remark or
                        // response is not JSON.
                        if (TextUtils.equals(response, "联网超时")) {
                            listener.onError(bookCode, 1281, response);
                        }else {
                            listener.onError(bookCode, 1282, TextUtils.isEmpty(remark) ? response : remark);
                        }
                    }
                }
            });
        }
    }
}
