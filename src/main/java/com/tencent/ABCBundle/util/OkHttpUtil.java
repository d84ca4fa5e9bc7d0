/*
 * Runs HTTP GET and JSON POST requests and ranged file downloads on one shared OkHttp client,
 * reporting each result through HttpCallback. Every call is enqueued, so the methods return before
 * the request finishes and callbacks run on OkHttp's worker threads. A static cookie store keyed
 * by host feeds the client's cookie jar: callers can seed it with attachCookies, and cookies
 * parsed from responses replace the stored list for that host. downloadRange writes each response
 * into a file kept at the full size, at the requested offset, so a caller can fetch one file in
 * parts by passing later start offsets.
 */
package com.tencent.ABCBundle.util;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class OkHttpUtil {
    /**
     * Keyed by host only, so one host's cookies are shared across its ports, paths and schemes.
     * Each put replaces the whole list for that host.
     */
    private static ConcurrentHashMap<String, List<Cookie>> cookieStore = new ConcurrentHashMap<>();
    /**
     * One static client, so every request shares its connection pool. The 60-second connect, read
     * and write timeouts and retry on connection failure apply to all calls.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .cookieJar(new CookieJar() {
                // Replaces the host's stored list with the cookies OkHttp parsed from this
                // response, rather than merging them.
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    cookieStore.put(url.host(), cookies);
                }

                // Returns the host's stored list, or an empty list rather than null when nothing
                // is stored.
                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> cookies = cookieStore.get(url.host());
                    if (cookies != null && cookies.size() > 0) {
                        StringBuilder builder = new StringBuilder();
                        for (Cookie cookie : cookies) {
                            builder.append(cookie.name()).append(":").append(cookie.value());
                        }

                    }
                    return cookies == null ? new ArrayList<Cookie>() : cookies;

                }
            })
            .build();

    /**
     * onError receives 401 with the exception message on a transport failure, and 101 with the
     * status code and message for any response other than 200. Only a 200 body is read, and it is
     * passed to onSuccess as text.
     */
    public static void get(final String url, Map<String, String> params, List<Cookie> attachCookies,
                            final HttpCallback callback) {

        final String fullUrl = url + "?" + buildQuery(params);

        // Seeded cookies are stored under the host of the base URL before the call, replacing any
        // list already held for it. The cookie jar then sends them with this request and later
        // requests to that host. If java.net.URL cannot parse the URL, seeding is skipped.
        if (attachCookies != null && attachCookies.size() > 0) {
            try {
                URL parsedUrl = new URL(url);
                cookieStore.put(parsedUrl.getHost(), attachCookies);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        Request request = new Request.Builder()
                .url(fullUrl)
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error("ABCAssetBundle_OkHttpUtil", "error:" + e.getMessage() + ",url:" + fullUrl);
                if (callback != null) {
                    callback.onError(401, e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    Logger.info("ABCAssetBundle_OkHttpUtil", "success,url:" + fullUrl);
                    if (callback != null) {
                        callback.onSuccess(response.body().string());
                    }
                } else {
                    Logger.error("ABCAssetBundle_OkHttpUtil", "error: code:" + response.code() + ",msg:" + response.message() + ",url:" + fullUrl);
                    // The body is closed here because this path never reads it; on 200, string()
                    // reads and closes it.
                    response.close();
                    if (callback != null) {
                        callback.onError(101, "code:" + response.code() + ",msg:" + response.message());
                    }
                }
            }
        });
    }

    /**
     * Same error codes as get. A null body is sent as the text "null" because of String.valueOf.
     */
    public static void post(final String url, JSONObject body, List<Cookie> attachCookies, final HttpCallback callback) {

        if (attachCookies != null && attachCookies.size() > 0) {
            try {
                URL parsedUrl = new URL(url);
                cookieStore.put(parsedUrl.getHost(), attachCookies);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        Request request = new Request.Builder()
                .url(url)
                .post(buildBody(body))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error("ABCAssetBundle_OkHttpUtil", "error:" + e.getMessage() + ",url:" + url);
                if (callback != null) {
                    callback.onError(401, e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    Logger.info("ABCAssetBundle_OkHttpUtil", "success,url:" + url);
                    if (callback != null) {
                        callback.onSuccess(response.body().string());
                    }
                } else {
                    Logger.error("ABCAssetBundle_OkHttpUtil", "error: code:" + response.code() + ",msg:" + response.message() + ",url:" + url);
                    response.close();
                    if (callback != null) {
                        callback.onError(101, "code:" + response.code() + ",msg:" + response.message());
                    }
                }
            }
        });
    }

    /**
     * Passes the file's last byte, totalSize - 1, as the range end.
     */
    public static void download(String url, File filePath,int totalSize, int startPos, HttpCallback callback) {
        downloadRange(url,filePath,totalSize,startPos,totalSize - 1,callback);
    }

    /**
     * Requests bytes startPos through endPos inclusive. onError receives 201 for transport
     * failures, unaccepted status codes and write errors. onSuccess receives the text success once
     * the body is written.
     */
    public static void downloadRange(String url, final File filePath,final int totalSize, final int startPos, int endPos, final HttpCallback callback){
        Request request = new Request.Builder()
                .url(url)
                .addHeader("RANGE", "bytes=" + startPos + "-" + endPos)
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error("ABCAssetBundle_OkHttpUtil", "download error ,"+e.getMessage());
                if (callback != null) {
                    callback.onError(201,e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                RandomAccessFile savedFile = null;
                // 206 means the server honored the range. A 200 carries the whole file from byte
                // 0, so it is accepted only when startPos is 0, where it lines up with the file
                // offset.
                if (response.code() != 206 && !(response.code() == 200 && startPos == 0)) {
                    response.close();
                    Logger.error("ABCAssetBundle_OkHttpUtil", "download error ,code:" + response.code());
                    if (callback != null) {
                        callback.onError(201, "code:" + response.code() + ",msg:" + response.message());
                    }
                    return;
                }
                try {
                    File parent = filePath.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    // An existing file whose length differs from totalSize is deleted and
                    // recreated empty. A file of exactly totalSize is kept, so bytes written by
                    // earlier ranges survive.
                    if(filePath.exists()&&filePath.length()!=totalSize){
                        filePath.delete();
                    }
                    if(!filePath.exists()){
                        filePath.createNewFile();
                    }
                    // total is this response's own content length, not totalSize: for the range
                    // 400-999 it is 600, and it is -1 when the server sends no length. progress
                    // likewise counts only this response's bytes.
                    int total = (int) response.body().contentLength();
                    int progress = 0;
                    savedFile = new RandomAccessFile(filePath, "rw");
                    // Seek first, then setLength. setLength sizes the file to totalSize and leaves
                    // the pointer alone while it stays within the new length, so writes start at
                    // startPos. With totalSize 1000 and startPos 400, bytes land at offsets 400 to
                    // 999.
                    savedFile.seek(startPos);
                    savedFile.setLength(totalSize);
                    is = response.body().byteStream();
                    while ((len = is.read(buf)) != -1) {
                        savedFile.write(buf, 0, len);
                        progress += len;
                        if (callback != null) {
                            callback.onProgress(total,progress);
                        }
                    }
                    savedFile.close();
                    is.close();
                    Logger.info("ABCAssetBundle_OkHttpUtil", "download success");
                    if (callback != null) {
                        callback.onSuccess("success");
                    }
                } catch (Exception e) {
                    // On failure the partly written file is left on disk.
                    if (savedFile != null) {
                        try {
                            savedFile.close();
                        } catch (Exception fe) {
                            fe.printStackTrace();
                        }
                    }
                    response.close();
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ie) {
                            ie.printStackTrace();
                        }
                    }
                    if (callback != null) {
                        callback.onError(201,e.getMessage());
                    }
                }
            }
        });
    }



    /**
     * Skips entries whose key or value is null or empty. The "params" entry is always placed last.
     * For example, {a=1, params=x} gives "a=1&params=x".
     */
    private static String buildQuery(Map<String, String> params) {
        if (params == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> next = it.next();
            if (next == null) {
                continue;
            }
            if (TextUtils.isEmpty(next.getKey()) || TextUtils.isEmpty(next.getValue())) {
                continue;
            }
            if (TextUtils.equals(next.getKey(), "params")) {
                continue;
            }
            // Keys and values are form-encoded, so a space becomes + and & becomes %26.
            sb.append(URLEncoder.encode(next.getKey()))
                    .append("=")
                    .append(URLEncoder.encode(next.getValue()));
            if (it.hasNext()) {
                sb.append("&");
            }

        }
        if (params.containsKey("params")) {
            // Avoids a double & when the loop already ended with one because more entries followed
            // the last appended pair.
            if (!sb.toString().endsWith("&")) {
                sb.append("&");
            }
            sb.append(URLEncoder.encode("params"))
                    .append("=")
                    .append(URLEncoder.encode(params.get("params")));
        }

        return sb.toString();
    }

    /**
     * String.valueOf renders the JSONObject through toString, and the result is sent with a UTF-8
     * JSON content type.
     */
    private static RequestBody buildBody(JSONObject jsonObject) {
        return RequestBody.create(MediaType.parse("application/json;charset=utf-8"), String.valueOf(jsonObject));
    }

    /**
     * Within this class only downloadRange calls onProgress, once per chunk read; get and post
     * never call it.
     */
    public static interface HttpCallback {
        void onSuccess(String response);

        void onProgress(int total,int progress);

        void onError(int errorType, String errorMsg);
    }

}
