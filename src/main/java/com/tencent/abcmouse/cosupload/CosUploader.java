/*
 * Uploads a file to cloud object storage in two steps and reports the result through
 * UploadCallback. First a WNS request asks for upload authorisation, sending module,
 * content_length and, when an ext is given, the file's MD5. The reply supplies request headers, an
 * HTTP method, the target http_uri and the final url. uploadToCos then sends the file through
 * OkHttpUtil and, on an HTTP success, reports that url. The updateUploadStatus methods tell the
 * backend about finished uploads, and uploadByTransfer bridges the same flow to a Transfer object
 * with numeric error codes.
 */
package com.tencent.abcmouse.cosupload;

import android.text.TextUtils;

import com.tencent.abckit.binding.Transfer;
import com.tencent.abckit.binding.TransferData;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.upload.OkHttpUtil;
import com.tencent.abcmouse.util.FileUtils;
import com.tencent.abcmouse.util.MD5;
import com.tencent.abcmouse.util.Util;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CosUploader {
    public interface UploadCallback {
        // 进度回调字段
        void onProgress(long currentSize, long totalSize);

        // 上传成功
        void onSuccess(String url, String json);

        // 上传失败
        void onFail(String errMsg);
    }

    /**
     * Upload with no biz_name.
     */
    public static void uploadFile(String cmd, String module, File file, String ext,
                                  final UploadCallback callback) {
        uploadFileWithBiz(cmd, module, file, ext, null, callback);
    }

    /**
     * Builds the auth parameters: biz_name is added only when non-empty, and md5 plus ext only
     * when ext is non-null, so an empty-string ext still triggers the MD5.
     */
    public static void uploadFileWithBiz(String cmd, String module, File file, String ext, String biz_name,
                                         final UploadCallback callback) {
        JSONObject param = new JSONObject();
        try {
            param.put("module", module);
            if (!TextUtils.isEmpty(biz_name)) {
                param.put("biz_name", biz_name);
            }
            //ext字段为空，则不需验证md5
            if (ext != null) {
                param.put("md5", MD5.getMD5(file));
                param.put("ext", ext);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CosUploader.sendUploadRequest(cmd, param, file, callback);
    }

    /**
     * Checks the Transfer's fields before uploading: 998 for a missing filePath, 999 for a missing
     * module or fileType, and 1000 for a path that is not an existing regular file. Upload errors
     * become 1001. fileType is passed as ext, so these uploads always carry an MD5.
     */
    public static void uploadByTransfer(Transfer transfer) {
        String filePath = transfer.get("filePath", "");
        if (TextUtils.isEmpty(filePath)) {
            transfer.onFailure(998, "file path is invalid");
            return;
        }

        String module = transfer.get("module", "");
        String fileType = transfer.get("fileType", "");
        String bizInfo = transfer.get("bizInfo", "");
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(fileType)) {
            transfer.onFailure(999, "invalid params");
            return;
        }

        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            transfer.onFailure(1000, "the file is invalid");
            return;
        }

        uploadFileWithBiz("abcmouse.game.getUploadAuth", module, file, fileType, bizInfo, new UploadCallback() {
            @Override
            public void onProgress(long currentSize, long totalSize) {
                TransferData progressData = transfer.obtainTransferData();
                // Progress is reported as bytes left: with 400 of 1000 bytes sent, remainingBytes
                // is 600 and totalBytes is 1000.
                progressData.put("remainingBytes", Long.valueOf(totalSize - currentSize));
                progressData.put("totalBytes", Long.valueOf(totalSize));
                transfer.onProgress(progressData);
            }

            @Override
            public void onSuccess(String url, String json) {
                Logger.info("CosHttpUploader", "success=" + url + ",json=" + json);
                // The success payload carries only the storage url; the auth reply's json is
                // logged but not returned.
                TransferData success = new TransferData();
                success.put("url", url);
                transfer.onSuccess(success);
            }

            @Override
            public void onFail(String errMsg) {
                transfer.onFailure(1001, errMsg);
            }
        });
    }

    public static void sendUploadRequest(final String cmd, JSONObject params,
                                         final File file, final UploadCallback callback) {
        // A caller-supplied params object is changed in place by the content_length put below.
        if (params == null) {
            params = new JSONObject();
        }
        try {
            // content_length is the file's size when the request is built; for a file that does
            // not exist, java.io.File reports 0.
            params.put("content_length", file.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //向后台请求
        CommonWnsUtils.sendWnsRequest(cmd, params.toString(), cmd, new ABCWnsTransferCallback() {
            @Override
            public void onTransferData(String tag, String json, boolean success) {
                try {
                    // A response that is not valid JSON is printed and reported through onFail.
                    JSONObject jsonObject = new JSONObject(json);
                    if (!success) {
                        if (callback != null) {
                            // A failed WNS call reports the reply's wns_error text, which is empty
                            // when the key is absent.
                            callback.onFail(jsonObject.optString("wns_error"));
                        }
                    } else {
                        //这里是具体上传到cos的流程
                        uploadToCos(jsonObject, file, callback);
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFail(e.toString());
                    }
                }
            }
        });
    }

    /**
     * Runs after the upload-auth request succeeds. The response must carry "headers" (a JSON
     * object string), "method", "http_uri" and "url". A missing or non-JSON "headers" throws
     * JSONException; the caller prints it and reports it through onFail.
     */
    private static void uploadToCos(JSONObject jsonObject,
                                    final File file, final UploadCallback callback)
            throws JSONException, IOException {
        // Returns without calling any callback when the reply or the file is missing.
        if (jsonObject == null || file == null || !file.exists()) {
            Logger.debug("CosHttpUploader", "upFileToCos stopped");
            return;
        }
        String jsonHeaders = jsonObject.optString("headers");
        String jsonMethod = jsonObject.optString("method");
        String jsonHttpUri = jsonObject.optString("http_uri");
        final String url = jsonObject.optString("url");
        Logger.info("CosHttpUploader", String.format("method=%s http_url=%s url=%s",
                jsonMethod, jsonHttpUri, url));
        HashMap<String, String> headers = Util.convertJSONObjectToMap(new JSONObject(jsonHeaders), false);
        // Method matching ignores case and works by substring: 'POST' or 'post' sets isPost, while
        // anything else, including an empty method, does not.
        boolean isPost = jsonMethod.toLowerCase().contains("post");//有些是put，有些是post。

        if (headers != null) {
            Headers headerObj = Headers.of(headers);
            // The content type comes from the file extension by substring: png first, then jpg or
            // jpeg; mp4 and every other extension are sent as an octet stream.
            String extension = FileUtils.getExtensionName(file.getName()).toLowerCase();
            MediaType mediaType = OkHttpUtil.octetStreamType;
            if (extension.contains("png")) {
                mediaType = OkHttpUtil.pngType;
            } else if (extension.contains("jpg") || extension.contains("jpeg")) {
                mediaType = OkHttpUtil.jpegType;
            } else if (extension.contains("mp4")) {
                mediaType = OkHttpUtil.octetStreamType;
            }

            OkHttpUtil.uploadFile(jsonHttpUri, file, headerObj, isPost, mediaType, new OkHttpUtil.UploadProgressCallback() {
                @Override
                public void onProgress(long totalSize, long currentSize) {
                    // OkHttpUtil reports (total, current); the order is swapped here to match
                    // UploadCallback's (current, total).
                    if (callback != null) {
                        callback.onProgress(currentSize, totalSize);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.info("CosHttpUploader", "uploadFile onFailure " + e.toString());
                    if (callback != null) {
                        callback.onFail(e.toString());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Logger.info("CosHttpUploader", "uploadFile onResponse " + response.message());
                    // The body is closed before the status is checked; code and message come from
                    // the status line, so they can still be read.
                    response.close();
                    if (callback != null && !response.isSuccessful()) {
                        // A 4xx or 5xx answer of the store is a failed upload.
                        callback.onFail("HTTP " + response.code() + " " + response.message());
                    } else if (callback != null) {
                        // Success reports the url from the auth reply, not http_uri, with a null
                        // json.
                        callback.onSuccess(url, null);
                    }
                }
            });
        } else {
            Logger.debug("CosHttpUploader", "upFileToCos can not get headers");
            if (callback != null) {
                callback.onFail("upFileToCos can not get headers");
            }
        }
    }

    /**
     * @param cmd      WNS命令名称
     * @param module   作品模块
     * @param url      cos地址
     * @param cid      作品id
     * @param callback 回调接口
     */
    public static void updateUploadStatus(final String cmd, final String module, final String url,
                                          final int cid, final UploadCallback callback) {
        // Sends module, cid and url to cmd. An empty reply counts as success and passes the empty
        // json through; a non-empty reply that fails to parse becomes onFail, and a parsed failure
        // reports wns_error.
        JSONObject params = new JSONObject();
        try {
            params.put("module", module);
            params.put("cid", cid);
            // 上传url到后台
            params.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommonWnsUtils.sendWnsRequest(cmd, params.toString(), cmd, new ABCWnsTransferCallback() {
            @Override
            public void onTransferData(String tag, String json, boolean success) {
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if (!success) {
                            if (callback != null) {
                                callback.onFail(jsonObject.optString("wns_error"));
                            }
                        } else {
                            if (callback != null) {
                                callback.onSuccess(url, json);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFail(e.toString());
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(url, json);
                    }
                    Logger.debug("CosHttpUploader", "updateUploadStatus tag = " + tag + " json is null");
                }
            }
        });
    }

    /**
     * @param cmd      WNS命令名称
     * @param module   作品模块
     * @param url      cos地址
     * @param cid      作品id
     * @param callback 回调接口
     */
    public static void updateUploadStatusUrls(final String url, final String cmd, final String module,
                                              final String previewUrl, final int cid, final UploadCallback callback) {
        // Sends url and previewUrl as a two-element urls array in that order, instead of a single
        // url. Replies are handled as in updateUploadStatus, except that success reports
        // previewUrl.
        JSONObject params = new JSONObject();
        try {
            JSONArray urls = new JSONArray();
            urls.put(url);
            urls.put(previewUrl);
            params.put("module", module);
            params.put("cid", cid);
            // 上传url到后台
            params.put("urls", urls);
        } catch (JSONException e) {
            Logger.debug("CosHttpUploader", "JSONException", e);
        }
        CommonWnsUtils.sendWnsRequest(cmd, params.toString(), cmd, new ABCWnsTransferCallback() {
            @Override
            public void onTransferData(String tag, String json, boolean success) {
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if (!success) {
                            if (callback != null) {
                                callback.onFail(jsonObject.optString("wns_error"));
                            }
                        } else {
                            if (callback != null) {
                                callback.onSuccess(previewUrl, json);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFail(e.toString());
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(previewUrl, json);
                    }
                    Logger.debug("CosHttpUploader", "updateUploadStatusUrls tag = " + tag + " json is null");
                }
            }
        });
    }
}
