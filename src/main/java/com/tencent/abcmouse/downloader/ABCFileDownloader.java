/*
 * Starts file downloads for the Cocos2d-x JavaScript side, racing across CDN nodes when a CDN
 * config matches the url, and reports each result to Java callbacks or, when a caller has none, to
 * JavaScript. downloadFileWithUrl reads the options and tries a MultiCdnTask first. If that does
 * not start, it runs one direct task per url, and later requests for a running url join it. Three
 * static maps are shared by both paths: sTaskMap marks running tasks, sCallbackMap holds the
 * callers waiting on a url, and sDownloadTaskMap carries a RacingRecord across CDN retries for
 * reporting. Entries are removed when a task completes, fails, pauses or is cancelled, so a later
 * request starts afresh.
 */
package com.tencent.abcmouse.downloader;

import android.net.Uri;
import android.text.TextUtils;

import com.downloader.Priority;
import com.downloader.Progress;
import com.downloader.a_2;
import com.downloader.b_2;
import com.downloader.c_2;
import com.downloader.d_2;
import com.downloader.f_2;
import com.downloader.g_2;
import com.tencent.abckit.binding.Transfer;
import com.tencent.abckit.binding.TransferData;
import com.tencent.abcmouse.cdn.CdnBean;
import com.tencent.abcmouse.cdn.CdnRacingUtil;
import com.tencent.abcmouse.cdn.RacingRecord;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.DcReportFile;
import com.tencent.abcmouse.util.GlobalContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * Keys differ by path. A direct task sits in sTaskMap and sCallbackMap under the caller's url. A
 * CDN task sits in sTaskMap under its rewritten url, and gathers joining callers in sCallbackMap
 * under the original url, which is also its sDownloadTaskMap key.
 */
public class ABCFileDownloader {
    public static final String TAG = "ABCFileDownloader";
    public static final String TAG_MULTICDN = TAG + "_MultiCdn";
     // 下载任务记录 key:url, value:taskId
     private static final Map<String /*url*/, Integer /*taskId*/> sTaskMap = new HashMap<>();
     // 下载任务文件回调 key: url, value:回调list
     private static final Map<String /*url*/, CopyOnWriteArrayList<DownloadCallback>> sCallbackMap = new ConcurrentHashMap<>();
     // [cdn竞速]下载任务记录 key:url, value： 本次记录
     private static final Map<String, RacingRecord> sDownloadTaskMap = new ConcurrentHashMap<>();
     /**
     * 初始化
     */
    static {
        // 设置日志打印实现
        com.downloader.g.a_2.a(new com.downloader.g.a_2.b_2() {
            // The library's first log hook goes to Logger.e and the second to Logger.i, so its
            // messages land in the app log.
            @Override
            public void a(String tag, String message) {
                Logger.e(tag, message);
            }

            @Override
            public void b(String tag, String message) {
                Logger.i(tag, message);
            }
        });
        //读超时10s
        final int READ_TIME_OUT = 10 * 1000;
        //连接超时10s
        final int CONNECT_TIME_OUT = 10 * 1000;
        //初始化配置
        g_2 config = g_2.a()
                .a(CONNECT_TIME_OUT)  //连接超时
                .b(READ_TIME_OUT)  //读取数据超时
                .a(true)
                .a(new CdnDownloadFactory()) // ip直连CDN
                .a();
        // This runs once, when the class is first used, so GlobalContext.getContext() is read at
        // that moment. The config brings both 10 s timeouts and CdnDownloadFactory.
        f_2.a(GlobalContext.getContext(), config);
    }

    /**
     * Forwards to downloadWithHeader with empty options, so only the one header pair is added.
     */
    public static com.downloader.f.a_2 downloadSimpleDownloadTask(String url, String dirPath, String fileName, boolean needEnqueue, int runApkFlag, String headerKey, String headerValue) {
        return downloadWithHeader(url, dirPath, fileName, needEnqueue, runApkFlag, headerKey, headerValue, "");
    }

    public static com.downloader.f.a_2 downloadApk(String url, String dirPath, String fileName, boolean needEnqueue, int runApkFlag) {
        return downloadWithoutHeader(url, dirPath, fileName, needEnqueue, runApkFlag);
    }
    /**
     * 添加下载任务
     * @param url 下载地址
     * @param dirPath 保存目录
     * @param fileName 保存文件名称
     * @param needEnqueue 是否需要入队列顺序下载
     * @param runApkFlag 是否需要安装(主要用在下载Apk之后需要安装的情况)
     * @return { a_2 } 下载任务
     */
    public static com.downloader.f.a_2 downloadWithoutHeader(String url, String dirPath,
                                                            String fileName, boolean needEnqueue, int runApkFlag) {

        return f_2.a(url, dirPath, fileName).a();
    }

    /**
     * 添加下载任务(自定義header)
     * @param url 下载地址
     * @param dirPath 保存目录
     * @param fileName 保存文件名称
     * @param needEnqueue 是否需要入队列顺序下载
     * @param runApkFlag 是否需要安装(主要用在下载Apk之后需要安装的情况)
     * @param headerKey 自定義header key  此处主要为Cookie
     * @param headerCookie 自定義Cookie
     * @param options 下载选项
     * @return { a_2 } 下载任务
     */
    public static com.downloader.f.a_2 downloadWithHeader(String url, String dirPath,
                                                            String fileName, boolean needEnqueue, int runApkFlag, String headerKey, String headerCookie, String options) {

        // headerKey and headerCookie are passed as one pair, and options is passed on unchanged.
        return f_2.a(url, dirPath, fileName)
                .a(headerKey, headerCookie)
                .a(options)
                .a();
    }

    /**
     * 下载，包括cdn竞速
     * @param transfer jsbridge
     */
    public static void downloadWithUrlBinding(final Transfer transfer) {
        // Missing fields come back as empty strings. An empty options string skips both priority
        // parsing and CDN racing in downloadFileWithUrl.
        String url = transfer.get("url", "");
        String cookies = transfer.get("cookies", "");
        String options = transfer.get("options", "");
        String savePath = transfer.get("savePath", "");
        downloadFileWithUrl(url, cookies, savePath, options, new DownloadCallback() {
            @Override
            public void onProgress(long totalBytes, long currentBytes) {
                // Each event gets a fresh TransferData from the transfer and is sent back through
                // it.
                TransferData data = transfer.obtainTransferData();
                data.put("currentBytes", currentBytes);
                data.put("totalBytes", totalBytes);
                transfer.onProgress(data);
            }

            @Override
            public void onSuccess(String url, String filePath) {
                // The url sent back is the caller's original url, even when a CDN node did the
                // download.
                TransferData data = transfer.obtainTransferData();
                data.put("url", url);
                data.put("savePath", filePath);
                transfer.onSuccess(data);
            }

            @Override
            public void onFailure(String url, String errorMsg, int errorCode) {
                transfer.onFailure(errorCode, "errMsg:" + errorMsg);
            }
        });
    }

    /**
     * 下载，包括cdn竞速
     * @param url 下载url
     * @param cookies cookies
     * @param savePath 保存文件路径
     * @param options 下载优先级、请求类型
     */
    public static void downloadFileWithUrl(String url, String cookies, String savePath, String options) {
        // Callers without their own callback get TO_JS, so results still reach JavaScript.
        downloadFileWithUrl(url, cookies, savePath, options, TO_JS);
    }

    // A caller with no callback of its own is told through the game, like every caller of a task.
    private static final DownloadCallback TO_JS = new DownloadCallback() {
        @Override
        public void onSuccess(String url, String filePath) {
            callbackToJs(true, url, filePath, "", 0);
        }

        @Override
        public void onFailure(String url, String errorMsg, int errorCode) {
            callbackToJs(false, url, "", errorMsg, errorCode);
        }

        @Override
        public void onProgress(long totalBytes, long currentBytes) {
        }
    };

    /**
     * Example: options {"priority":3} with no matching CDN config gives a direct task at HIGH
     * priority. The same url requested again before that task ends joins it instead of downloading
     * twice.
     */
    public static void downloadFileWithUrl(String url, String cookies, String savePath, String options, final DownloadCallback callback) {
        Logger.d(TAG, "downloadFileWithUrl=" + url + " options=" + options + " " + savePath);
        Priority priority = Priority.MEDIUM;
        if(!TextUtils.isEmpty(options)) {
            // Any exception here, such as options that are not JSON, is only logged. The direct
            // path then runs with the original url and whatever priority was parsed before the
            // failure, MEDIUM if none was.
            try {
                JSONObject jsonObject = new JSONObject(options);
                // req_type only feeds the MultiCdnTask reports. A missing or unknown priority,
                // such as the 0 that optInt returns when the key is absent, leaves MEDIUM, and
                // priority is used only by the direct path below.
                String reqType = jsonObject.optString("req_type");
                //下载优先级
                int requestedPriority = jsonObject.optInt("priority");
                // 1 低、2 中、3 高、4 立即
                if (1 == requestedPriority)  priority = Priority.LOW;
                else if (2 == requestedPriority) priority = Priority.MEDIUM;
                else if (3 == requestedPriority) priority = Priority.HIGH;
                else if (4 == requestedPriority) priority = Priority.IMMEDIATE;
                // 通过url命中Cdn配置
                CdnBean cdnBean = CdnRacingUtil.findRacingCdn(url);
                // start() launches only when findRacingCdn returned a CdnBean. With null, it
                // returns unstarted and leaves its url unchanged, so getUrl gives back the
                // caller's url.
                MultiCdnTask cdnTask = new MultiCdnTask(url, cookies, savePath, reqType, cdnBean, callback).start();
                if (cdnTask.isStarted()) {
                    return;
                }
                // 发起MultiCdnTask失败时，使用正常流程
                url = cdnTask.getUrl();
            } catch (Exception e) {
                Logger.d(TAG, "download Exception", e);
            }
        }
        // The lookup uses the caller's url, so a CDN task, stored under its rewritten url, does
        // not count as running here.
        Integer taskId = sTaskMap.get(url);
        if (null == taskId) {
            // A fresh list is created so later duplicate requests can attach to it. With a null
            // callback no list exists, and the result goes to callbackToJs instead.
            if (callback != null) {
                CopyOnWriteArrayList<DownloadCallback> list = new CopyOnWriteArrayList<> ();
                list.add(callback);
                sCallbackMap.put(url, list);
            }

            File file = new File(savePath);
            taskId = f_2.a(url, file.getParent(), file.getName())
                    .a("Cookie", cookies)
                    .a(priority)
                    .a()
                    .a(new c_2() {
                        @Override
                        public void onPause(String url) {
                            // Removing the url on pause or cancel makes the next request for it
                            // start a new task instead of joining.
                            sTaskMap.remove(url);
                        }

                    })
                    .a(new d_2() {
                        @Override
                        public void onProgress(Progress progress) {
                            if (callback != null) {
                                callback.onProgress(progress.totalBytes, progress.currentBytes);
                            }
                        }
                    }).a(new a_2() {
                        @Override
                        public void onCancel(String url) {
                            sTaskMap.remove(url);
                        }
                    })
                    .a(new b_2() {
                        @Override
                        public void onDownloadComplete(String url, File file, String ip) {
                            Logger.i(TAG, "download complete:" + url + ", " + file.getAbsolutePath());
                            // 下载成功,使用url命中的callback
                            CopyOnWriteArrayList<DownloadCallback> list = sCallbackMap.get(url);
                            // Every waiting caller hears of the success, then the list is removed
                            // so none is told twice. With no list, JavaScript is told directly.
                            if (list != null) {
                                for (DownloadCallback callback : list) {
                                    callback.onSuccess(url, file.getAbsolutePath());
                                }
                                sCallbackMap.remove(url);
                            }
                            else {
                                callbackToJs(true, url, file.getAbsolutePath(), "", 0);
                            }
                            sTaskMap.remove(url);
                        }

                        @Override
                        public void onError(com.downloader.Error error, String ip) {
                            // Failure handling mirrors onDownloadComplete, using the value
                            // error.c() returns as the key for both maps.
                            Logger.i(TAG, "download  failed:" + error.c() + ", " + error.a());
                            // 下载失败，使用url命中的callback
                            CopyOnWriteArrayList<DownloadCallback> list = sCallbackMap.get(error.c());
                            if (list != null) {
                                for (DownloadCallback callback : list) {
                                    callback.onFailure(error.c(), error.a(), error.b());
                                }
                                sCallbackMap.remove(error.c());
                            }
                            else {
                                callbackToJs(false, error.c(), "", error.a(), error.b());
                            }
                            sTaskMap.remove(error.c());
                        }
                    });
            // The id is stored only after all listeners are attached, and it is what
            // cancelDownload(String) looks up.
            sTaskMap.put(url, taskId);
            Logger.i(TAG, "downloadFileWithUrl() : init task -> url = " + url + " " + savePath);
        } else { // 已经存在下载任务，不再进行下载
            Logger.d(TAG, "downloadFileWithUrl() : task exist -> url = " + url + " " + savePath);
            CopyOnWriteArrayList<DownloadCallback> list = sCallbackMap.get(url);
            // addIfAbsent keeps a callback that is already in the list from being added, and told,
            // a second time.
            if (list != null && callback != null) {
                Logger.d(TAG, "add to callbacklist");
                // add callback
                list.addIfAbsent(callback);
            }
        }
    }

    /**
     * 取消下载
     * @param url 下载地址
     */
    public static void cancelDownload(String url) {
        Logger.i(TAG, "cancelDownload() : url = " + url);
        // Empty or unknown urls do nothing. CDN tasks are stored under their rewritten url, so the
        // caller's url finds only direct tasks.
        if (!TextUtils.isEmpty(url)) {
            Integer taskId = sTaskMap.get(url);
            if (taskId != null) {
                f_2.b(taskId);
            }
        }
    }

   /**
     * 取消下载
     * @param id 包内下载任务id
     */
    public static void cancelDownload(int id) {
        Logger.i(TAG, "cancelDownload() : id = " + id);
        f_2.b(id);
    }

    /**
     * 暂停下载
     * @param id 包内下载任务id
     */
    public static void pauseDownload(int id) {
        Logger.i(TAG, "pauseDownload() : id = " + id);
        f_2.a(id);
    }

    /**
     * 取消所有下载
     */
    public static void cancelAllDownload() {
        Logger.i(TAG, "cancelAllDownload()");
        // sTaskMap is cleared here so that no url stays marked as running afterwards.
        f_2.a();
        sTaskMap.clear();
    }

    private static void callbackToJs(final boolean isSuccess, final String url, final String saveFilePath, final String errMsg, final int errCode) {
        // The script is queued onto the Cocos2d-x GL thread, where the JavaScript engine runs,
        // rather than run on the thread that delivers the downloader callback.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // isSuccess arrives as the string 'true' or 'false' and errCode as a string. The
                // window checks make the call do nothing when no filedownloader is defined.
                Cocos2dxJavascriptJavaBridge.evalString(String.format("window && window.filedownloader && window.filedownloader.onDownloadFinish('%b','%s','%s',JSON.stringify(\"%s\"),'%d');", isSuccess, escapeJs(url), escapeJs(saveFilePath), escapeJs(errMsg), errCode));
            }
        });
    }

    // 转义后再拼入JS字符串字面量
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, because otherwise the backslashes added for quotes and
        // line breaks would be doubled too. Example: it's becomes it\'s, so the value cannot end
        // the quoted literal early.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 下载结果(成功/失败)的回调给JS
     * @param isSuccess      是否成功
     * @param url            下载地址
     * @param saveFilePath   保存地址
     * @param errMsg         错误信息（成功为空）
     * @param errCode        错误码
     */
    private static native void downloadResultCallback(boolean isSuccess, String url, String saveFilePath, String errMsg, int errCode);

    // The callers that joined a running CDN task for url hear its end (filePath null on failure).
    private static void tellWaiting(String url, String filePath, String errorMsg, int errorCode) {
        // remove both fetches and clears the list, so each waiting caller is told at most once,
        // and nothing happens when no caller joined.
        CopyOnWriteArrayList<DownloadCallback> waiting = sCallbackMap.remove(url);
        if (waiting == null) {
            return;
        }
        for (DownloadCallback callback : waiting) {
            if (filePath != null) {
                callback.onSuccess(url, filePath);
            } else {
                callback.onFailure(url, errorMsg, errorCode);
            }
        }
    }

    /*下载结果带进度回调*/
    public interface DownloadCallback{
        /**
         * In both paths the url passed to onSuccess and onFailure is the caller's original url,
         * even for CDN downloads.
         */
        void onSuccess(final String url, String filePath);
        void onFailure(final String url, String errorMsg, int errorCode);
        void onProgress(long totalBytes, long currentBytes);
    }

    // 支持cdn竞速下载任务
    static class MultiCdnTask {
        /**
         * This starts as the caller's url. start() rewrites it to the CDN node when a config
         * exists.
         */
        private String url;
        private final String cookies;
        private final String savePath;
        private final String reqType;
        private final CdnBean config;
        /**
         * Only start() sets this. It is true whenever a config existed, whether a new task began
         * or the caller joined a running one.
         */
        private boolean started;
        private DownloadCallback callback;

        public MultiCdnTask(String url, String cookies, String savePath, String reqType, CdnBean config, DownloadCallback callback) {
            this.url = url;
            this.cookies = cookies;
            this.savePath = savePath;
            this.reqType = reqType;
            this.config = config;
            this.callback = callback;
        }

        boolean isStarted() {
            return started;
        }

        public String getUrl() {
            return url;
        }

        /**
         * On error, the task counts the attempt and feeds the node's result to adjustCdnWeight. It
         * then either gives up or starts a new MultiCdnTask for the next node from findRacingCdn,
         * and that new task reuses the same RacingRecord.
         */
        public MultiCdnTask start() {
            if (config != null) {
                final String finalUrl = url;
                // block: 根据原始下载链接 获取原始主机域名
                Uri uri = Uri.parse(url);
                // block：保存下载记录
                RacingRecord record;
                // A retry finds the record left by the failed attempt, so startTime and the ip
                // field stay from the first attempt while state keeps counting.
                if (sDownloadTaskMap.containsKey(url)) {
                    record = sDownloadTaskMap.get(url);
                }
                else {
                    record = new RacingRecord();
                }
                // At this point timecost holds this attempt's start time. The end handlers turn it
                // into the attempt's duration.
                record.setTimecost(System.currentTimeMillis());
                // startTime is set only once per download, so the reported total covers every
                // retry.
                if (record.getStartTime() == 0) {
                    record.setStartTime(System.currentTimeMillis());
                }
                if (TextUtils.isEmpty(record.getIp())) {
                    record.setIp(CdnRacingUtil.randomDirName());
                }
                // The record is stored under the caller's url. Then every occurrence of the domain
                // root that getDomainRoot gives for the host is replaced by the node's domain, or
                // by domain/root when a root is set.
                sDownloadTaskMap.put(finalUrl, record);
                // 下载文件，ip直连
                url = url.replace(CdnRacingUtil.getDomainRoot(uri.getHost()),
                        TextUtils.isEmpty(config.getRoot()) ? config.getDomain() : (config.getDomain() + File.separator + config.getRoot()));
                Integer taskId = sTaskMap.get(url);
                if (null == taskId) {
                    File file = new File(savePath);
                    // The task is built with the rewritten url and the node's ip from
                    // config.getIp().
                    taskId = f_2.a(url, file.getParent(), file.getName())
                            .a(config.getIp())
                            .a("Cookie",
                                    cookies)
                            .a()
                            .a(new c_2() {
                                @Override
                                public void onPause(String url) {
                                    sTaskMap.remove(url);
                                }
                            })
                            .a(new d_2() {
                                @Override
                                public void onProgress(Progress progress) {
                                    if (callback != null) {
                                        callback.onProgress(progress.totalBytes, progress.currentBytes);
                                    }
                                }
                            })
                            .a(new a_2() {
                                @Override
                                public void onCancel(String url) {
                                    sTaskMap.remove(url);
                                }
                            }).
                            a(new b_2() {
                                @Override
                                public void onDownloadComplete(String url, File file, String ip) {
                                    Logger.d(TAG_MULTICDN, "onDownloadComplete=" + url + " ip=" + ip);
                                    // The task's own caller is told first, then the joined callers
                                    // through tellWaiting, each with the original url and the
                                    // saved path.
                                    if (callback != null) {
                                        callback.onSuccess(finalUrl, file.getAbsolutePath());
                                    } else {
                                        callbackToJs(true, finalUrl, file.getAbsolutePath(), "", 0);
                                    }
                                    tellWaiting(finalUrl, file.getAbsolutePath(), "", 0);
                                    // This url is the listener's parameter, which shadows the
                                    // field, so the task is freed under the url the listener
                                    // received.
                                    sTaskMap.remove(url);
                                    CdnRacingUtil.adjustCdnWeight(config, true);
                                    // 上报成功结果
                                    if (sDownloadTaskMap.containsKey(finalUrl)) {
                                        RacingRecord record = sDownloadTaskMap.get(finalUrl);
                                        // state counts finished attempts, and timecost becomes
                                        // this attempt's duration. Example: an attempt that
                                        // started at 1000 ms and finished at 1500 ms reports a
                                        // timecost of 500.
                                        record.setState(record.getState() + 1);
                                        record.setTimecost(System.currentTimeMillis() - record.getTimecost());
                                        DcReportFile.reportFile(true, (record.getTimecost() + ""), finalUrl, "success", "200", ip, reqType, url, record.getIp(), System.currentTimeMillis() - record.getStartTime() + "", config.getIpType() + "", record.getState() + "");
                                        // 上报后删除记录
                                        sDownloadTaskMap.remove(finalUrl);
                                    }
                                }

                                @Override
                                public void onError(com.downloader.Error error, String ip) {
                                    Logger.i(TAG_MULTICDN, "multi cdn onError url=" + error.c() + " errorMsg=" + error.a() + " errorCode=" + error.b() + " ip=" + ip);
                                    // The url is freed before any retry, so that a new task under
                                    // the same rewritten url is not seen as already running.
                                    sTaskMap.remove(error.c());
                                    CdnRacingUtil.adjustCdnWeight(config, false);
                                    // 上报失败结果，启动cdn竞速
                                    if (sDownloadTaskMap.containsKey(finalUrl)) {
                                        RacingRecord record = sDownloadTaskMap.get(finalUrl);
                                        record.setState(record.getState() + 1);
                                        record.setTimecost(System.currentTimeMillis() - record.getTimecost());
                                        DcReportFile.reportFile(true, record.getTimecost() + "", finalUrl, error.a(), error.b() + "", ip, reqType, url, record.getIp(), System.currentTimeMillis() - record.getStartTime() + "", config.getIpType() + "", record.getState() + "");
                                        int count = record.getState();
                                        // Example: with a racingCount of 3, the failures at state
                                        // 1 and 2 each try another node, and the third failure, at
                                        // state 3, ends the download with that error.
                                        if (count >= CdnRacingUtil.racingCount) {
                                            // 已达到竞速次数上限
                                            Logger.i(TAG_MULTICDN, "try error ");
                                            // Giving up removes the record, then sends the last
                                            // error to the task's own caller and to every joined
                                            // caller.
                                            sDownloadTaskMap.remove(finalUrl);
                                            if (callback != null) {
                                                callback.onFailure(finalUrl, error.a(), error.b());
                                            } else {
                                                callbackToJs(false, finalUrl, "", error.a(), error.b());
                                            }
                                            tellWaiting(finalUrl, null, error.a(), error.b());
                                        } else {
                                            Logger.i(TAG_MULTICDN, "retry=" + (count + 1));
                                            // 进行下一个节点CDN下载
                                            CdnBean cdnBean = CdnRacingUtil.findRacingCdn(finalUrl);
                                            // The next node is looked up by the caller's url. If
                                            // none is found, the new task stays unstarted and the
                                            // download fails with the same notices as above.
                                            if (!new MultiCdnTask(finalUrl, cookies, savePath, reqType, cdnBean, callback).start().isStarted()) {
                                                // 没有可用的下一个CDN节点
                                                sDownloadTaskMap.remove(finalUrl);
                                                if (callback != null) {
                                                    callback.onFailure(finalUrl, error.a(), error.b());
                                                } else {
                                                    callbackToJs(false, finalUrl, "", error.a(), error.b());
                                                }
                                                tellWaiting(finalUrl, null, error.a(), error.b());
                                            }
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onFailure(finalUrl, error.a(), error.b());
                                        } else {
                                            callbackToJs(false, finalUrl, "", error.a(), error.b());
                                        }
                                    }
                                }
                            });
                    // The task is stored under the rewritten url, which later requests for the
                    // same node look up.
                    sTaskMap.put(url, taskId);
                    Logger.i(TAG_MULTICDN, "multi cdn url=" + url + "  oriUrl=" + finalUrl + " " + savePath);
                } else {
                    Logger.d(TAG_MULTICDN, "multi cdn url = " + url + " " + savePath);
                    // The running task tells this caller too when it ends.
                    if (callback != null) {
                        // putIfAbsent keeps one list per original url, and tellWaiting for that
                        // url empties it when the running task ends.
                        sCallbackMap.putIfAbsent(finalUrl, new CopyOnWriteArrayList<DownloadCallback>());
                        sCallbackMap.get(finalUrl).addIfAbsent(callback);
                    }
                }
                // started is true both for a new task and for a join, so downloadFileWithUrl
                // returns without starting a direct download.
                started = true;
            } else {
                started = false;
            }
            return this;
        }
    }
}
