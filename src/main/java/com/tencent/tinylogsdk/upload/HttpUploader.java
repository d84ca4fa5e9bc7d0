/*
 * Uploads a log file over HTTP in three chained asynchronous steps. It first POSTs the object key
 * and tags to a presign endpoint. It then reads the target url and HTTP method from the JSON reply
 * and sends the file there through OkHttpUtil. On success it POSTs the key to a state endpoint.
 * The caller's callback gets progress and the final result on OkHttp's threads, while the state
 * report's outcome is only logged.
 */
package com.tencent.tinylogsdk.upload;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tencent.tinylogPb.TinylogPbClient;
import com.tencent.tinylogsdk.CompositeLogger;

/**
 * http协议日志上传
 *
 */

public class HttpUploader {

    public void upload(final File logFile, String fileName, String remoteName, final Map<String, String> tags, final UploadManager.UploadCallback callback) {
        // tags must be non-null because it is written to here, which also changes the caller's
        // map; the added "path" tag then goes both to the presign request and to the upload
        // header.
        tags.put("path", "http");

        // filePath is the key for both the presign request and the state report.
        final String filePath = TinylogPbClient.buildLogFilePath(fileName, remoteName);

        requestPresignedUrl(filePath, tags, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CompositeLogger.info("HttpUploader", "upload failed:" + e.getMessage());
                if (callback != null) {
                    callback.onResponse(false, e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is parsed whatever the status code; a reply shaped like
                    // {"result":{"url":…,"httpMethod":"PUT"}} is expected, and anything else
                    // throws and is reported as false below.
                    String bodyStr = response.body().string();
                    JSONObject jsonObject = new JSONObject(bodyStr);

                    JSONObject resultObj = jsonObject.getJSONObject("result");
                    String url = resultObj.getString("url");
                    String httpMethod = resultObj.getString("httpMethod");

                    // If the file does not exist, uploadFile returns null without calling this
                    // callback, so the caller then gets no result.
                    OkHttpUtil.uploadFile(url, httpMethod, tags, logFile, new UploadManager.UploadCallback() {
                        @Override
                        public void onProgress(long total, long progress) {
                            if (callback != null) {
                                callback.onProgress(total, progress);
                            }
                        }

                        @Override
                        public void onResponse(boolean result, String msg) {
                            CompositeLogger.info("HttpUploader", "result = " + result + ",msg = " + msg);
                            if (callback != null) {
                                callback.onResponse(result, msg);
                            }

                            // The state report runs after the caller has been told of success, and
                            // its failure does not change that result.
                            if (result) {
                                reportState(filePath);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResponse(false, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends a body like {"key": filePath, "tags": [{"name": "path", "value": "http"}]}, with one
     * object per tag in map order.
     */
    private void requestPresignedUrl(String filePath, Map<String, String> tags, Callback callback) {
        try {
            // tags转化
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", filePath);
            if (tags != null) {
                JSONArray jsonArray = new JSONArray();
                Iterator<Map.Entry<String, String>> entries = tags.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, String> tag = entries.next();
                    JSONObject json = new JSONObject();
                    json.put("name", tag.getKey());
                    json.put("value", tag.getValue());
                    jsonArray.put(json);
                }

                jsonObject.put("tags", jsonArray);
            }

            OkHttpUtil.postJson("https://cgi-proxy.example/cgi-proxy/tinylog/get_presignurl", jsonObject.toString(), callback);
        } catch (Exception e) {
            // If building the JSON throws, no request is sent and callback is never called.
            e.printStackTrace();
        }
    }

    /**
     * The outcome is only logged, and the response is closed at once because its body is not used.
     */
    private void reportState(String logFilePath) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("logFileName", logFilePath);

            OkHttpUtil.postJson("https://cgi-proxy.example/cgi-proxy/tinylog/report_state", jsonObject.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    CompositeLogger.info("HttpUploader", "reportState failed:" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                    CompositeLogger.info("HttpUploader", "reportState success");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
