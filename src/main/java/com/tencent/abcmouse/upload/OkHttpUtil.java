/*
 * Sends HTTP requests asynchronously on one shared OkHttpClient: a raw file upload with progress
 * reporting, a form post, a JSON post and a multipart zip upload. Every request is enqueued, so
 * results reach the Callback passed in rather than being returned. The client has 60-second
 * connect, read and write timeouts and retries on connection failure. Its logging interceptor is
 * installed, but the static block sets it to NONE, so nothing is logged until that level changes.
 */
package com.tencent.abcmouse.upload;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.web.OfflineManagerNew;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * 网络 请求
 */
public class OkHttpUtil {

    public static final MediaType octetStreamType = MediaType.parse("application/octet-stream");
    public static final MediaType pngType = MediaType.parse("image/png");
    public static final MediaType jpegType = MediaType.parse("image/jpeg");
    public static final MediaType plainTextType = MediaType.parse("text/plain;charset=utf-8");

    //logger interceptor
    private static HttpLoggingInterceptor loggingInterceptor =
            new HttpLoggingInterceptor(message -> Logger.debug("OkHttpUtil", message));

    /**
     * 实例化OkHttpClient
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(60L, TimeUnit.SECONDS)  //连接超时
            .readTimeout(60L, TimeUnit.SECONDS)     //读取数据超时
            .writeTimeout(60L, TimeUnit.SECONDS)    //写入数据超时
            .addInterceptor(loggingInterceptor)     //日志拦截器
            .retryOnConnectionFailure(true)         //连接失败时重试
            .build();

    static {
        //NONE 不打印任何日志
        //BASIC 只打印请求URL地址 响应的状态码和响应的 消息大小
        // BODY 除打印BASIC 外还会打印请求或响应的内容
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
    }
    /**
     * The same callback object receives per-chunk progress from the request body and the final
     * response from enqueue.
     */
    public interface UploadProgressCallback extends Callback{
        void onProgress(long total, long current);
    }

    /**
     * 提交二进制流
     *
     * @param url      服务器地址
     * @param file     文件（二进制流）
     * @param callback 回调接口
     * @return Call OkHttp Call 对象， OkHttp3 中的最终执行者
     */
    public static Call uploadFile(String url, File file, Headers headers, boolean post, MediaType type, UploadProgressCallback callback) throws IOException {
        // A null or missing file returns null instead of a Call, so callers must check the result
        // before using it.
        if (file == null || !file.exists()) {
            Logger.error("OkHttpUtil", "uploadFile failed because file is not exists!!!!");
            return null;
        }
        Logger.debug("OkHttpUtil", "createUploadRequestBody url:" + url);
        // The file length is read once here and reported as the body's content length and as the
        // progress total.
        RequestBody requestBody = createRequestBody(type, file, file.length(), callback);
        // post chooses POST, otherwise PUT. Both use the same URL, headers and body.
        Request.Builder builder = post ? new Request.Builder().url(url).headers(headers).post(requestBody) :
                new Request.Builder().url(url).headers(headers).put(requestBody);
        Request request = builder.build();
        Call call = httpClient.newCall(request);
        call.enqueue(callback);
        return call;

    }

    /**
     * 提交表单
     *
     * @param url      服务器地址
     * @param params   表单参数
     * @param callback 回调接口
     * @return Call OkHttp Call 对象， OkHttp3 中的最终执行者
     */
    public static Call postForm(String url, Headers headers, Map<String, String> params, Callback callback) throws IOException {
        RequestBody body = null;
        FormBody.Builder builder = new FormBody.Builder();
        // When params is null or empty, body stays null and the request posts an empty form built
        // from the untouched builder.
        if (null != params && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
            body = builder.build();
        }
        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .post(body != null ? body : builder.build())
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * 提交Json
     *
     * @param url      服务器地址
     * @param json     json字符串
     * @param callback 回调接口
     * @return Call OkHttp Call 对象， OkHttp3 中的最终执行者
     */
    public static Call postJson(String url, Headers headers, String json, Callback callback) {
        Call call = null;
        try {
            // Any exception while building or enqueuing the request is printed, and null is
            // returned. Network errors after enqueuing go to the callback instead.
            RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json);
            Request.Builder builder = new Request.Builder();
            if (headers != null) {
                builder.headers(headers);
            }
            Request request = builder
                    .url(url)
                    .post(body)
                    .build();
            call = httpClient.newCall(request);
            call.enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return call;
    }

    public static void uploadZip(String url, String filePath, Callback callback) {
        File file = new File(filePath);
        if (!file.exists()) {
            Logger.warn("OkHttpUtil", "file not exist : " + filePath);
            return;
        }

        // The MD5 is computed over the whole file before sending and goes in the fileMd5 form
        // field next to the file part.
        String md5 = OfflineManagerNew.getMd5(file);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);

        RequestBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("fileType", "zip")
                .addFormDataPart("fileMd5", md5)
                .addFormDataPart("needBind", "true")
                .addFormDataPart("file", file.getName(), requestBody).build();

        Request request = new Request.Builder().url(url).post(multipartBody).build();

        // The Call is not returned, so callers of uploadZip cannot cancel the upload.
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Builds a request body that streams the file in chunks and reports progress after each chunk
     * to the optional callback.
     */
    private static RequestBody createRequestBody(MediaType type, final File file, final long length, UploadProgressCallback callback) {
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return type;
            }


            @Override
            public long contentLength() {
                return length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // try-with-resources closes the file source whether the copy finishes or an
                // exception is rethrown.
                try (Source source = Okio.source(file)) {
                    Buffer buffer = new Buffer();
                    long total = contentLength();
                    // remaining counts down by each chunk, so total minus remaining is the number
                    // of bytes written so far.
                    long remaining = total;
                    // Reads up to 2048 bytes per step. onProgress gets the total and the bytes
                    // sent so far. For a 5000-byte file it gets 2048, 4096, then 5000.
                    for (long readCount; (readCount = source.read(buffer, 2048)) != -1; ) {
                        sink.write(buffer, readCount);
                        if (callback != null) {
                            callback.onProgress(contentLength(), total - (remaining -= readCount));
                        }
                    }
                } catch (Exception e) {
                    // Read or write errors are printed and then rethrown to the caller.
                    e.printStackTrace();
                    throw e;
                }
            }
        };
        return requestBody;
    }

}
