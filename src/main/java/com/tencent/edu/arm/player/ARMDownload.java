/*
 * Wraps a native download engine behind a lazily created singleton: the public start methods pass
 * URLs to native code and return a task ID, or -1 when the native libraries are unavailable.
 * Native code reports back through the static postEventFromNative and onNativeInvoke hooks. Each
 * hook builds an ARMDownloadMedia snapshot, wraps it in a NativeEvent and posts it to a Handler on
 * the main looper, which turns the message code into one OnDownloadListener call. Every native
 * entry point is guarded by the two ARMLibLoaderMgr flags, and the constructor loads the libraries
 * first so that these guards can pass. The static setters for log level, proxy, DNS and timeout
 * reach native code without needing an instance.
 */
package com.tencent.edu.arm.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.edu.arm.player.annotations.CalledByNative;
import com.tencent.edu.arm.player.config.ARMConfig;
import com.tencent.edu.arm.player.log.ARMLog;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class ARMDownload {
    private static final String TAG = "ARMDownload";

    /**
     * Created only when a main looper exists; while it is null, both native hooks drop every
     * event.
     */
    private EventHandler mEventHandler;
    /**
     * Holds a single listener that EventHandler reads on each message, so replacing it also
     * changes who receives messages already queued.
     */
    private OnDownloadListener mOnDownloadListener;
    /**
     * Filled by the first getInstance call and returned on every later one.
     */
    private static ARMDownload instance = null;

    // 下载状态机
    private static final int MSG_RESUME = 100;
    /**
     * These codes arrive from native code as the what or type argument and are matched against
     * msg.what in EventHandler; any other value is ignored there.
     */
    private static final int MSG_STOP = 300;
    private static final int MSG_FINISH = 600;
    private static final int MSG_ERROR = 500;
    private static final int MSG_PROGRESS = 900;

    /**
     * Calls arrive on the main thread: code 100 maps to downloadBegin, 900 to downloadProgress,
     * 500 to downloadError, 600 to downloadFinish and 300 to downloadEnd.
     */
    public interface OnDownloadListener {
        void downloadBegin(ARMDownload dl, ARMDownloadMedia media);

        void downloadProgress(ARMDownload dl, ARMDownloadMedia media);

        void downloadError(ARMDownload dl, ARMDownloadMedia media, int error, String errorMsg);

        void downloadFinish(ARMDownload dl, ARMDownloadMedia media);

        void downloadEnd(ARMDownload dl, ARMDownloadMedia media);
    }

    /**
     * Returns this so the call can be chained after getInstance().
     */
    public ARMDownload setListener(OnDownloadListener l) {
        mOnDownloadListener = l;
        return this;
    }

    private ARMDownload() {
        this(null); // use default lib loader
    }

    /**
     * The libraries are loaded before the native setup call because nativeDownloadSetup checks the
     * loader flags. A null loader selects the default System.loadLibrary loader in
     * ARMLibLoaderMgr.
     */
    private ARMDownload(ARMLibLoader libLoader) {
        // Load the library.
        ARMLibLoaderMgr.loadLibrariesOnce(libLoader);

        Looper looper;
        // Binding to the main looper makes listener callbacks run on the main thread, whichever
        // native thread posted the event.
        if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        // Native code is given a WeakReference, which both hooks cast obj back to. Holding it from
        // native code does not keep this object alive, and events that arrive after collection are
        // dropped.
        nativeDownloadSetup(new WeakReference<ARMDownload>(this));
    }

    /**
     * The first call loads the libraries and registers with native code; later calls return the
     * same object.
     */
    public static ARMDownload getInstance() {
        if (instance == null) {
            instance = new ARMDownload();
        }

        return instance;
    }

    /**
     * 停止下载任务
     *
     * @param tid 任务ID
     */
    public void stop(int tid) {
        // When the libraries are not loaded, this only logs an error and no task is stopped.
        nativeDownloadStop(tid);
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the native state, and super.finalize still runs even if the native free throws.
        try {
            nativeDownloadFree();
        } finally {
            super.finalize();
        }
    }

    /**
     * HLS下载
     *
     * @param url  下载播放地址
     * @param path 下载的存储路径
     * @param type 下载类型
     * @return int 任务ID，失败为-1
     */
    public int downloadHls(String url, String path, int type) {
        // type is forwarded unchanged as the engine argument of the native start call.
        return nativeDownloadHlsStart(url, path, type);
    }

    /**
     * MP4业务下载
     *
     * @param url mp4视频的下载地址
     * @return int 任务ID，失败为-1
     */
    public int downloadMp4(String url) {
        return nativeDownloadMp4Start(url);
    }

    /**
     * HLS TS下载
     *
     * @param listUrl     TS地址列表
     * @param lengthArray TS片段时长，对应EXTINF
     * @return int 任务ID，失败为-1
     */
    public int downloadUrls(String[] listUrl, double[] lengthArray) {
        // Both arrays go to native code in a single call. When the libraries failed to load, -1 is
        // returned without any native call.
        return nativeDownloadUrlsStart(listUrl, lengthArray);
    }

    /**
     * Native hook where arg1 is the task ID, arg2 the error code and extra an optional reason. The
     * media is rebuilt by querying task properties by ID. For an unknown task the media is null,
     * and EventHandler later drops the message.
     */
    @CalledByNative
    private static void postEventFromNative(Object obj, int what, int arg1, int arg2, Object extra) {
        if (obj == null) {
            return;
        }
        // The referent may already be collected, in which case the event is silently dropped.
        ARMDownload torrent = (ARMDownload)((WeakReference)obj).get();
        if (torrent == null || torrent.mEventHandler == null) {
            return;
        }
        NativeEvent e = new NativeEvent();
        e.media = torrent.convertMedia(arg1);
        e.error = arg2;
        if (extra != null) {
            // extra has to be a String here, because the cast throws ClassCastException for any
            // other type.
            e.reason = (String)extra;
        }
        // The task ID and error code are also copied into arg1 and arg2, but handleMessage reads
        // only the NativeEvent in obj.
        Message msg = torrent.mEventHandler.obtainMessage(what, arg1, arg2, e);

        torrent.mEventHandler.sendMessage(msg);
    }

    /**
     * Native hook that supplies all task data in a Bundle (tid, errorCode, errorMsg, url,
     * playPath, totalSize, downloadedSize) instead of being queried back. It returns false for a
     * null obj or a negative tid, and true otherwise, even when the event is dropped.
     */
    @CalledByNative
    private static boolean onNativeInvoke(Object obj, int type, Bundle bundle) {
        if (obj == null) {
            return false;
        }

        ARMDownload torrent = (ARMDownload)((WeakReference)obj).get();
        if (torrent == null || torrent.mEventHandler == null) {
            // Returns true even though nothing is posted, so native code cannot tell this case
            // apart from a delivered event.
            return true;
        }

        int tid = bundle.getInt("tid");
        if (tid < 0) {
            return false;
        }

        int code = bundle.getInt("errorCode");
        NativeEvent e = new NativeEvent();
        e.media = convertMedia(tid, bundle);
        e.error = code;
        // errorMsg is read only for a non-zero code, so a code of 0 leaves reason null.
        if (code != 0) {
            e.reason = bundle.getString("errorMsg");
        }
        Message msg = torrent.mEventHandler.obtainMessage(type, tid, code, e);

        torrent.mEventHandler.sendMessage(msg);
        return true;
    }

    @CalledByNative
    private static void onNativeLog(Object obj, int prio, String tag, byte[] content) {
        String text = new String(content);
        if (prio <= 3) { // ANDROID_LOG_DEBUG
            ARMLog.d(tag, text);
        } else if (prio <= 4) { //ANDROID_LOG_INFO
            ARMLog.i(tag, text);
        } else if (prio <= 5) { // ANDROID_LOG_WARN
            ARMLog.w(tag, text);
        } else {
            ARMLog.e(tag, text);
        }

    }

    /**
     * Carries one callback's data from the native thread to the main-thread handler; reason stays
     * null unless a message was supplied.
     */
    private static class NativeEvent {
        ARMDownloadMedia media;
        int error;
        String reason;
    }

    /**
     * Holds the download object weakly, so pending messages do not keep it alive after it is
     * otherwise unreachable.
     */
    private static class EventHandler extends Handler {
        private final WeakReference<ARMDownload> mWeakCenter;

        EventHandler(ARMDownload mgr, Looper loop) {
            super(loop);
            mWeakCenter = new WeakReference<ARMDownload>(mgr);
        }

        @Override
        public void handleMessage(Message msg) {
            ARMDownload center = mWeakCenter.get();
            // A message handled while no listener is set is discarded, not kept for a later
            // listener.
            if (center == null || center.mOnDownloadListener == null) {
                return;
            }

            NativeEvent e = (NativeEvent)msg.obj;
            ARMDownloadMedia md = e.media;
            // A null media comes from convertMedia(tid) when native code had no URL for the task.
            if (md == null) {
                return;
            }
            int what = msg.what;
            switch (what) {
                case MSG_RESUME: // 刚开始下载
                    center.mOnDownloadListener.downloadBegin(center, md);
                    break;
                case MSG_PROGRESS:  // 下载进度
                    center.mOnDownloadListener.downloadProgress(center, md);
                    break;
                case MSG_STOP: // 停止
                    center.mOnDownloadListener.downloadEnd(center, md);
                    break;
                case MSG_ERROR: // 异常
                    center.mOnDownloadListener.downloadError(center, md, e.error, e.reason);
                    break;
                case MSG_FINISH: // 下载完成
                    center.mOnDownloadListener.downloadFinish(center, md);
                    break;

                default:
                    break;
            }
        }
    }

    // 接下来是与native交互
    private final native void native_download_setup(Object download_this);

    /**
     * Both flags are required: loadSo means the loading step ran, and loadSoSuccess means no
     * library failed with the default loader. On failure this only logs, so the instance exists
     * but native setup is skipped.
     */
    private void nativeDownloadSetup(Object download_this) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_download_setup jni");
            native_download_setup(download_this);
            ARMLog.d(TAG, "end native_download_setup jni");
        } else {
            ARMLog.e(TAG, "can't call nativeDownloadSetup jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    // 设置持久化的独立db路径显式指定
    private String mDbPath;

    /**
     * The path is kept locally and forwarded to native code; without loaded libraries, only the
     * local copy and an error log remain.
     */
    public void setDbPath(String dbPath) {
        mDbPath = dbPath;
        nativeSetDbPath(dbPath);
    }

    private final native void native_set_db_path(String dbPath);

    private void nativeSetDbPath(String dbPath) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_set_db_path jni :%s", dbPath);
            native_set_db_path(dbPath);
            ARMLog.d(TAG, "end native_set_db_path jni");
        } else {
            ARMLog.e(TAG, "can't call nativeSetDbPath jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    private final native void native_download_free();

    /**
     * Called from finalize; when the libraries never loaded, there is no native state to release
     * and this only logs.
     */
    private void nativeDownloadFree() {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_download_free jni");
            native_download_free();
            ARMLog.d(TAG, "end native_download_free jni");
        } else {
            ARMLog.e(TAG, "can't call nativeDownloadFree jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    private final native void native_download_stop(int tid);

    private void nativeDownloadStop(int tid) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_download_stop jni %s", tid);
            native_download_stop(tid);
            ARMLog.d(TAG, "end native_download_stop jni");
        } else {
            ARMLog.e(TAG, "can't call nativeDownloadStop jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    private final native int native_download_hls_start(String url, String path, int engine);

    /**
     * Returns the native task ID unchanged; -1 is produced here without any native call when the
     * guard fails.
     */
    private int nativeDownloadHlsStart(String url, String path, int engine) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_download_hls_start jni %s", url);
            int retCode = native_download_hls_start(url, path, engine);
            ARMLog.d(TAG, "end native_download_hls_start jni %s", url);
            return retCode;
        } else {
            ARMLog.e(TAG, "can't call nativeDownloadHlsStart jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
            return -1;
        }
    }

    private final native int native_download_mp4_start(String url);

    /**
     * Same guard and -1 fallback as the HLS start, for a single URL.
     */
    private int nativeDownloadMp4Start(String url) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_download_mp4_start jni %s", url);
            int retCode = native_download_mp4_start(url);
            ARMLog.d(TAG, "end native_download_mp4_start jni %s", url);
            return retCode;
        } else {
            ARMLog.e(TAG, "can't call nativeDownloadMp4Start jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
            return -1;
        }
    }

    private final native int native_download_urls_start(String[] listUrl, double[] length);

    /**
     * Every URL is logged twice with Arrays.toString, once before and once after the native call.
     */
    private int nativeDownloadUrlsStart(String[] listUrl, double[] length) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_download_urls_start jni %s", Arrays.toString(listUrl));
            int retCode = native_download_urls_start(listUrl, length);
            ARMLog.d(TAG, "end native_download_urls_start jni %s", Arrays.toString(listUrl));
            return retCode;
        } else {
            ARMLog.e(TAG, "can't call nativeDownloadUrlsStart jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
            return -1;
        }
    }
    /*
     * 下载任务自定义信息
     */

    // 下载使用的URL
    private static final int DC_PROP_STRING_URL = 1001;
    // 下载数据总大小
    private static final int DC_PROP_LONG_SIZE = 1002;
    // 已下载的数据大小
    private static final int DC_PROP_LONG_DOWNLOAD_SIZE = 1003;

    /**
     * Queries one numeric property of a task by property ID (size or downloaded size) from native
     * code.
     */
    private final native int download_get_task_prop_long(int propId, int tid);

    /**
     * Returns an int; when the libraries are not loaded it returns -1, which convertMedia would
     * store as the size.
     */
    private int downloadGetTaskPropLong(int propId, int tid) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            return download_get_task_prop_long(propId, tid);
        } else {
            ARMLog.e(TAG, "can't call downloadGetTaskPropLong jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
            return -1;
        }
    }

    private final native String download_get_task_prop_string(int propId, int tid);

    /**
     * Returns "" rather than null when the libraries are not loaded, so convertMedia(tid) treats
     * the task as existing with an empty URL.
     */
    private String downloadGetTaskPropString(int propId, int tid) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            return download_get_task_prop_string(propId, tid);
        } else {
            ARMLog.e(TAG, "can't call downloadGetTaskPropString jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
            return "";
        }
    }

    /**
     * Builds the media only from the Bundle, so native code is not queried again. Missing long
     * keys read as 0 and missing strings as null through Bundle defaults; only this path fills
     * playPath.
     */
    private static ARMDownloadMedia convertMedia(int tid, Bundle bundle) {
        String url = bundle.getString("url");
        String playPath = bundle.getString("playPath");
        long size = bundle.getLong("totalSize");
        long downloadSize = bundle.getLong("downloadedSize");

        ARMDownloadMedia md = new ARMDownloadMedia();
        md.size = size;
        md.downloadSize = downloadSize;
        md.url = url;
        md.tid = tid;
        md.playPath = playPath;
        return md;
    }

    /**
     * Makes three native property queries for the task ID. A null URL means native code does not
     * know the task, so null is returned and the event is later dropped. playPath is left unset.
     */
    private ARMDownloadMedia convertMedia(int tid) {
        String url = downloadGetTaskPropString(DC_PROP_STRING_URL, tid);
        if (url == null) { // 任务不存在
            return null;
        }
        ARMDownloadMedia md = new ARMDownloadMedia();
        md.size = downloadGetTaskPropLong(DC_PROP_LONG_SIZE, tid);
        md.downloadSize = downloadGetTaskPropLong(DC_PROP_LONG_DOWNLOAD_SIZE, tid);
        md.url = url;
        md.tid = tid;
        return md;
    }

    // just for test
    public static void httpClientImplTest() {
        // Runs a native HTTP client test entry point and logs that it was called.
        ARMLog.i(TAG, "httpclientimpl_test for test only");
        httpclientimpl_test();
    }

    private static native void httpclientimpl_test();
    /**
     * These static natives change engine-wide settings, so they need no download instance, only
     * loaded libraries.
     */
    private static native void native_setLogLevel(int level);
    private static native void native_enableProxy(boolean enableProxy);
    private static native void native_proxy(String proxy);
    private static native void native_proxyExtraHeader(String proxyExtraHeader);
    private static native void native_logDebug(boolean logDebug);
    private static native void native_enableMultiDownload(boolean enableMultiDownload);
    private static native void native_enableIPOverHttpDNS(boolean enableIPOverHttpDNS);
    private static native void native_httpTimeoutMs(int httpTimeoutMs);

    /**
     * Like the other static setters, this drops the value with an error log when the libraries are
     * unavailable.
     */
    public static void nativeSetLogLevel(int level) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start nativeSetLogLevel jni %s", level);
            native_setLogLevel(level);
            ARMLog.d(TAG, "end nativeSetLogLevel jni");
        } else {
            ARMLog.e(TAG, "can't call nativeSetLogLevel jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }
    public static void nativeEnableProxy(boolean enableProxy) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_enableProxy jni %s", enableProxy);
            native_enableProxy(enableProxy);
            ARMLog.d(TAG, "end native_enableProxy jni");
        } else {
            ARMLog.e(TAG, "can't call nativeEnableProxy jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    public static void nativeProxy(String proxy) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_proxy jni %s", proxy);
            native_proxy(proxy);
            ARMLog.d(TAG, "end native_proxy jni");
        } else {
            ARMLog.e(TAG, "can't call nativeProxy jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    public static void nativeProxyExtraHeader(String proxyExtraHeader) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_proxyExtraHeader jni %s", proxyExtraHeader);
            native_proxyExtraHeader(proxyExtraHeader);
            ARMLog.d(TAG, "end native_proxyExtraHeader jni");
        } else {
            ARMLog.e(TAG, "can't call nativeProxyExtraHeader jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    public static void nativeLogDebug(boolean logDebug) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_logDebug jni %s", logDebug);
            native_logDebug(logDebug);
            ARMLog.d(TAG, "end native_logDebug jni");
        } else {
            ARMLog.e(TAG, "can't call nativeLogDebug jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }


    public static void nativeEnableMultiDownload(boolean enableMultiDownload) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_enableMultiDownload jni %s", enableMultiDownload);
            native_enableMultiDownload(enableMultiDownload);
            ARMLog.d(TAG, "end native_enableMultiDownload jni");
        } else {
            ARMLog.e(TAG, "can't call nativeEnableMultiDownload jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    public static void nativeEnableIPOverHttpDNS(boolean enableIPOverHttpDNS) {
        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start native_enableIPOverHttpDNS jni %s", enableIPOverHttpDNS);
            native_enableIPOverHttpDNS(enableIPOverHttpDNS);
            ARMLog.d(TAG, "end native_enableIPOverHttpDNS jni");
        } else {
            ARMLog.e(TAG, "can't call nativeEnableHttpDNS jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }

    public static void nativeHttpTimeoutMs(int httpTimeoutMs) {
        // The timeout is stored in ARMConfig before the guard, so the Java-side value is updated
        // even when the native call is skipped.
        ARMConfig.setHttpTimeoutMs(httpTimeoutMs);

        if (ARMLibLoaderMgr.loadSo() && ARMLibLoaderMgr.loadSoSuccess()) {
            ARMLog.d(TAG, "start nativeHttpTimeoutMs jni %s", httpTimeoutMs);
            native_httpTimeoutMs(httpTimeoutMs);
            ARMLog.d(TAG, "end nativeHttpTimeoutMs jni");
        } else {
            ARMLog.e(TAG, "can't call nativeHttpTimeoutMs jni, load so:%s, load so success:%s",
                    ARMLibLoaderMgr.loadSo(), ARMLibLoaderMgr.loadSoSuccess());
        }
    }
}
