/*
 * Uploads a log file and reports the outcome through an UploadCallback. With a TinyChannel,
 * uploadLog asks the server for a presigned URL, uploads the file to it with uploadFile and, on
 * success, sends a state report for the file path. Without a channel, or when either the URL
 * request or the upload fails, the same file goes to the HttpUploader instead. uploadFile checks
 * its config, turns a successful result into a download link, deletes the uploaded file and logs
 * failures.
 */
package com.tencent.tinylogsdk.upload;

import android.text.TextUtils;

import com.tencent.tiny.TinyChannel;
import com.tencent.tinylogPb.PbTinylog;
import com.tencent.tinylogPb.PresignUrlCallback;
import com.tencent.tinylogPb.StateReportCallback;
import com.tencent.tinylogPb.TinylogPbClient;
import com.tencent.tinylogsdk.CompositeLogger;
import com.tencent.tinylogsdk.TinylogSdk;

import java.io.File;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 日志上传管理器
 *     暂时包括三部分：
 *     一：通过 http 上传文件
 *     二：通过 tinyChannel 获取预签名地址后上传文件
 *     三：上传成功后通过 pb 上报上传状态
 */
public class UploadManager {

    // tinychannel 上传失败或未初始化时，通过 http 上传文件
    private HttpUploader fallbackUploader = new HttpUploader();

    /**
     * A null or missing file returns without calling params.callback. With a channel,
     * params.headers must be non-null and writable, since a "path" entry is added to it; the same
     * map then goes to the URL request, the upload and the HTTP uploader.
     */
    public void uploadLog(File file, final UploadParams params) {
        // 安全校验
        if (file == null || !file.exists()) {
            return;
        }
        // 校验是否传入channel,否则使用http上传
        if (params.channel == null) {
            fallbackUploader.upload(file, params.fileName, params.remoteName, params.headers, params.callback);
            return;
        }
        // 添加上传目录参数，上传到 tiny 相关目录下
        params.headers.put("path", "tiny");
        // 创建 tinylogPbClient 请求链接
        final TinylogPbClient client = new TinylogPbClient();
        client.setTinyChannel(params.channel);
        // The same logPath is requested, uploaded under, used in the download link and sent in the
        // state report, so all steps refer to one remote name.
        final String logPath = TinylogPbClient.buildLogFilePath(params.fileName, params.remoteName);
        client.requestPresignUrl(logPath, params.headers, new PresignUrlCallback() {
            @Override
            public void onSuccess(PbTinylog.PresignUrlRsp rsp) {
                CompositeLogger.info("uploader", "onSuccess: method:" + rsp.getHttpMethod() + ",url:" + rsp.getUrl());
                // 获得上传所需的URL和方法后，开始上传
                UploadConfig uploadConfig = new UploadConfig(rsp.getUrl(), rsp.getHttpMethod(), logPath, params.headers, new UploadCallback() {
                    @Override
                    public void onProgress(long current, long total) {
                        // 上传进度回调
                        if (params.callback != null) {
                            params.callback.onProgress(current, total);
                        }
                    }

                    @Override
                    public void onResponse(boolean result, String msg) {
                        CompositeLogger.info("uploader", "result = " + result + ",msg = " + msg);
                        // 回调上传结果
                        if (result && params.callback != null) {
                            params.callback.onResponse(result, msg);
                        }
                        //上传成功后上报上传状态,否则改用http上传
                        if (result) {
                            reportUploadState(client, logPath);
                        } else {
                            // params.callback has not been told of this failure; the HTTP
                            // fallback reports the single result for this file to it.
                            fallbackUploader.upload(file, params.fileName, params.remoteName, params.headers, params.callback);
                        }
                    }
                });
                uploadFile(file, uploadConfig);
            }

            @Override
            public void onFailure(int code, String msg) {
                CompositeLogger.info("uploader", "onError，code = " + code + ",msg = " + msg);
                // A failed URL request never reaches uploadFile; the file goes straight to the
                // HTTP uploader, which reports to params.callback.
                TinylogSdk.logThrowable(code, new Exception("reqUploadUrl error，" + msg));
                fallbackUploader.upload(file, params.fileName, params.remoteName, params.headers, params.callback);
            }
        });

    }

    private void reportUploadState(final TinylogPbClient client, final String logPath) {
        // 上报上传完成状态
        client.sendStateReport(PbTinylog.LogStateReportReq.newBuilder().setLogFileName(logPath).build(), new StateReportCallback() {
            @Override
            public void onSuccess() {
                CompositeLogger.info("uploader", "upload callback success");
            }

            @Override
            public void onFailure(int code, String msg) {
                CompositeLogger.info("uploader", "upload callback failed,code=" + code + ",msg = " + msg);
                TinylogSdk.logThrowable(code, new Exception("pbCallBack error:" + msg));
            }
        });
    }

    /*
     * 使用预签名的url上传文件
     *
     * @param file 需要上传的日志文件
     * @param uploadConfig 上传日志的一些参数，待上传日志的路径等
     */
    public void uploadFile(final File file, final UploadConfig uploadConfig) {
        // 参数校验
        if (!checkUploadConfig(file, uploadConfig)) {
            // A failed check has already reported its reason to uploadConfig.callback, so nothing
            // more is sent here.
            return;
        }

        // 构建上传回调
        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onProgress(long current, long total) {
                // 上传进度回调
                if (uploadConfig.callback != null) {
                    uploadConfig.callback.onProgress(current, total);
                }
            }

            @Override
            public void onResponse(boolean result, String msg) {
                if (uploadConfig.callback != null) {
                    try {
                        // On success the caller gets a download link instead of the upload
                        // response: a fileName of "a/b c.log" is URL-encoded to "a%2Fb+c.log" and
                        // appended as the filename parameter.
                        if (result) {
                            // 日志的展示链接
                            String url =
                                    "http://logs.example/log/cgi/downloadLog?filename=" + URLEncoder.encode(uploadConfig.fileName);
                            uploadConfig.callback.onResponse(result, url);
                        }
                        else {
                            uploadConfig.callback.onResponse(result, msg);
                        }
                    }
                    catch (Exception e) {
                        // An exception thrown by the caller's callback is caught here, so the file
                        // cleanup and failure logging below still run.
                        e.printStackTrace();
                    }
                }
                // 一次日志上传完成后执行的操作
                if (result && file != null && file.exists()) {
                    // Kept after a failure: the HTTP fallback started above still reads it.
                    file.delete();
                }
                // A failure is written to the log through TinylogSdk after the callback has run.
                if (!result) {
                    // 上传结果写入日志文件
                    TinylogSdk.logThrowable(4, new Exception("upload error:" + msg));
                }
            }
        };

        // 上传文件
        try {
            // An exception thrown while starting the upload is turned into a failure through the
            // same callback, so the caller still hears of it and the file is kept.
            OkHttpUtil.uploadFile(uploadConfig.url, uploadConfig.method, uploadConfig.headers, file, uploadCallback);
        }
        catch (Exception e) {
            uploadCallback.onResponse(false, e.getMessage());
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is reported, so a config with an
     * empty url and an empty method yields "url is null". With a null config there is no callback
     * to tell, and only false is returned.
     */
    private boolean checkUploadConfig(final File file, final UploadConfig uploadConfig) {
        String msg = null;
        // 检查上传所需的参数
        if (uploadConfig == null) {
            msg = "uploadConfig is null";
        }
        else if (TextUtils.isEmpty(uploadConfig.url)) {
            msg = "url is null";
        }
        else if (file == null || !file.exists()) {
            // 日志文件不存在即不需要继续上传了
            msg = "file is null";
        }
        else if (TextUtils.isEmpty(uploadConfig.method)) {
            msg = "method is null";
        }
        else if (TextUtils.isEmpty(uploadConfig.fileName)) {
            msg = "fileName is null";
        }

        boolean ok = msg == null;
        if (!ok && uploadConfig != null && uploadConfig.callback != null) {
            uploadConfig.callback.onResponse(false, msg);
        }
        return ok;
    }

    // 上传文件配置，包含上传文件名，文件路径，上传回调
    public static class UploadParams {

        public Map<String, String> headers;
        public String fileName;
        public String remoteName;
        public UploadCallback callback;
        /**
         * When null, uploadLog skips the presigned flow and uses the HTTP uploader directly.
         */
        public TinyChannel channel;

        public UploadParams(TinyChannel channel, String fileName, String remoteName, UploadCallback callback,
                Map<String, String> headers) {
            this.channel = channel;
            this.fileName = fileName;
            this.remoteName = remoteName;
            this.callback = callback;
            this.headers = headers;
        }
    }

    // 上传文件配置，包含上传url、上传方式、上传文件名、请求头、上传回调
    public static class UploadConfig {

        public String url;
        public String method;
        /**
         * In the presigned flow this holds the remote log path, which becomes the filename in the
         * download link.
         */
        public String fileName;
        public Map<String, String> headers;
        public UploadCallback callback;

        public UploadConfig(String url, String method, String fileName, Map<String, String> headers, UploadCallback callback) {
            this.url = url;
            this.method = method;
            this.fileName = fileName;
            this.callback = callback;
            this.headers = headers;
        }
    }

    // 上传结果回调
    public interface UploadCallback {

        // 上传进度回调
        public void onProgress(long current, long total);

        // 上传是否成功的回调
        public void onResponse(boolean result, String msg);

    }

}
