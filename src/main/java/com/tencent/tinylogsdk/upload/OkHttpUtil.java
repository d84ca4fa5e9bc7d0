/*
 * Thin helpers over one shared OkHttpClient with 60-second connect, read and write timeouts and
 * connection retry on. uploadFile streams a file as an octet-stream body with progress callbacks,
 * puts URL-encoded tags in the x-cos-tagging header, and maps HTTP 200 to success and any other
 * status or I/O failure to failure. postJson sends a JSON string and hands the raw OkHttp
 * callbacks to the caller. Both run asynchronously on OkHttp's dispatcher threads.
 */
package com.tencent.tinylogsdk.upload;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class OkHttpUtil {

    /**
     * Shared, so all calls reuse one connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

    public static Call uploadFile(final String url, final String httpMethod, final Map<String, String> tags,
            final File file, final UploadManager.UploadCallback callback) {
        // A missing file returns null at once, and callback is not invoked.
        if (file == null || !file.exists()) {
            return null;
        }

        // The length is read once here and fixes Content-Length for the whole upload.
        RequestBody requestBody = createRequestBody(MediaType.parse("application/octet-stream"), file, file.length(), callback);

        // 格式化tags
        String tagStr = encodeTags(tags);

        Request.Builder requestBuilder;
        // The method match ignores case, so "PUT" or "Put" send a PUT, and any other value,
        // including empty or null, sends a POST.
        if (!TextUtils.isEmpty(httpMethod) && "put".equals(httpMethod.toLowerCase())) {
            requestBuilder = new Request.Builder().url(url).put(requestBody);
        } else {
            requestBuilder = new Request.Builder().url(url).post(requestBody);
        }

        // An empty tag string, e.g. from an empty map, adds no header.
        if (!TextUtils.isEmpty(tagStr)) {
            requestBuilder.addHeader("x-cos-tagging", tagStr);
        }

        final Request request = requestBuilder.build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onResponse(false, e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (callback != null) {
                        // Only status 200 counts as success, so 201 or 204 report false; the
                        // message passed on is the HTTP reason phrase.
                        if (response.code() == 200) {
                            callback.onResponse(true, response.message());
                        } else {
                            callback.onResponse(false, response.message());
                        }
                    }
                } finally {
                    // Closed in finally, so the connection is released even if the callback
                    // throws.
                    response.close();
                }
            }
        });

        return call;
    }

    /**
     * The response is not closed here: the caller's onResponse receives it open and must read or
     * close it.
     */
    public static void postJson(String url, String jsonStr, final Callback callback) {
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonStr);

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("OkhttpUtil", e.getMessage());
                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callback != null) {
                    callback.onResponse(call, response);
                }
            }
        });
    }

    private static RequestBody createRequestBody(final MediaType mediaType, final File file, final long length, final UploadManager.UploadCallback callback) {
        return new RequestBody() {

            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                return length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    source = Okio.source(file);

                    Buffer buffer = new Buffer();
                    long remaining = contentLength();

                    // Copies up to 2048 bytes per read; the second onProgress argument is the
                    // number of bytes still left, not bytes sent, e.g. a 5000-byte file read in
                    // full chunks reports 2952, 904, then 0.
                    for (long readCount; (readCount = source.read(buffer, 2048)) != -1; ) {
                        sink.write(buffer, readCount);

                        if (callback != null) {
                            callback.onProgress(contentLength(), remaining -= readCount);
                        }
                    }

                } catch (IOException e) {
                    // The error is printed and then rethrown, so OkHttp fails the call and
                    // onFailure runs.
                    e.printStackTrace();
                    throw e;
                } finally {
                    if (source != null) {
                        source.close();
                    }
                }
            }
        };
    }

    /**
     * Builds key=value pairs joined by &, in map iteration order, e.g. {a: "x y", b: "1"} gives
     * "a=x+y&b=1"; null tags give null, and an empty map gives "".
     */
    private static String encodeTags(Map<String, String> tags) {
        if (tags == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        Iterator<Map.Entry<String, String>> iterator = tags.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();

            sb.append(URLEncoder.encode(entry.getKey()));
            sb.append("=");
            sb.append(URLEncoder.encode(entry.getValue()));

            if (iterator.hasNext()) {
                sb.append("&");
            }
        }

        return sb.toString();
    }
}
