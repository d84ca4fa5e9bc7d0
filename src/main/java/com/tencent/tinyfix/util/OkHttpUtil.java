/*
 * HTTP helpers built on one shared OkHttpClient with 60-second timeouts and an in-memory cookie
 * store keyed by host. getAsync turns a parameter map into a query with buildQuery, can seed
 * cookies for the target host, and enqueues a GET whose result reaches a DownloadListener on
 * OkHttp's callback thread. downloadFile runs synchronously on the caller's thread: it requests
 * one byte range and writes it at that offset into a file sized to the full length, reporting
 * progress as it goes. The cookie store is shared by every request from both methods.
 */
package com.tencent.tinyfix.util;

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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtil {
    /**
     * Maps a host to its cookie list. The port and path are ignored, so every URL on the same host
     * shares one list.
     */
    private static ConcurrentHashMap<String, List<Cookie>> cookieStore = new ConcurrentHashMap<>();

    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                    // The whole list for the host is replaced, not merged, so cookies from an
                    // earlier response to that host are dropped.
                    cookieStore.put(url.host(), list);
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> cookieList = cookieStore.get(url.host());
                    if (cookieList != null && cookieList.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (Cookie c : cookieList) {
                            sb.append(c.name());
                            sb.append(":");
                            // cookie values are not written to the log
                            sb.append("***");
                        }
                        Logger.info("OkHttpUtil", "cookies:" + sb.toString());
                    } else {
                        Logger.info("OkHttpUtil", "cookies:null");
                    }

                    // An empty list is returned when nothing is stored, because the cookie jar
                    // must not hand OkHttp a null list.
                    return cookieList != null ? cookieList : new ArrayList<Cookie>();
                }
            })
            .build();

    /**
     * Cookies passed in are stored under the host of url before the request, replacing any list
     * kept for that host, so loadForRequest sends them. Only status 200 counts as success: a 204
     * or 206 goes to onError with code 7. A network failure reports code -1.
     */
    public static void getAsync(final String url, Map<String, String> params, List<Cookie> cookies, final DownloadListener listener) {

        String query = buildQuery(params);
        // A null params map gives an empty query, so the URL then ends in a bare "?".
        final String fullUrl = url + "?" + query;

        if (cookies != null && cookies.size() > 0) {
            try {
                URL okUrl = new URL(url);
                cookieStore.put(okUrl.getHost(), cookies);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Request request = new Request.Builder()
                .url(fullUrl)
                .get()
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Logger.error("OkHttpUtil", "error:" + e.getMessage() + ",url:" + fullUrl);
                if (listener != null) {
                    listener.onError(-1, e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.code() == 200) {
                    Logger.info("OkHttpUtil", "success,url:" + fullUrl);
                    if (listener != null) {
                        // string() reads the whole body into memory and closes it.
                        listener.onSuccess(response.body().string());
                    }
                } else {
                    Logger.error("OkHttpUtil", "error: code:" + response.code() + ",msg:" + response.message() + ",url:" + fullUrl);
                    // The body is closed on this path too, so the connection is released even
                    // though nothing is read.
                    response.body().close();
                    if (listener != null) {
                        listener.onError(7, "code:" + response.code() + ",msg:" + response.message());
                    }
                }
            }
        });
    }

    public static void getAsync(String url, Map<String, String> params, DownloadListener listener) {

        getAsync(url, params, null, listener);
    }

    /**
     * The range end defaults to the file's last byte, length - 1.
     */
    public static void downloadFile(String url, File file, int length, int startIndex, DownloadListener listener) {

        downloadFile(url, file, length, startIndex, length - 1, listener);
    }

    /**
     * Blocks on execute, so it must not run on the main thread. The Range header is inclusive at
     * both ends: start 0 and end 1023 ask for 1024 bytes. length is the full file size. An
     * existing file of exactly that size is kept, so ranges written by earlier calls survive,
     * while one of any other size is recreated. Failures report code 3.
     */
    public static void downloadFile(String url, File file, int length, int startIndex, int endIndex, DownloadListener listener) {

        Request request = new Request.Builder()
                .url(url)
                .addHeader("RANGE", "bytes=" + startIndex + "-" + endIndex)
                .get()
                .build();

        Call call = httpClient.newCall(request);
        InputStream inputStream = null;
        RandomAccessFile randomAccessFile = null;
        try {

            File parentDir = file.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            if (file.exists() && file.length() != length) {
                file.delete();
            }

            if (!file.exists()) {
                file.createNewFile();
            }

            Response response = call.execute();
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("code:" + response.code() + ",msg:" + response.message());
            }
            // OkHttp reports -1 when the length is unknown. The value is passed unchanged as the
            // total to onProgress.
            int contentLength = (int) response.body().contentLength();
            randomAccessFile = new RandomAccessFile(file, "rw");
            // The pointer is placed at startIndex, and setLength then sizes the file to the full
            // length so separate ranges can fill it in place.
            randomAccessFile.seek(startIndex);
            randomAccessFile.setLength(length);

            byte[] bytes = new byte[2048];
            int position;
            int progress = 0;

            inputStream = response.body().byteStream();
            while ((position = inputStream.read(bytes)) != -1) {

                randomAccessFile.write(bytes, 0, position);
                // Progress counts only the bytes of this range, matching contentLength rather than
                // the whole file.
                progress += position;
                if (listener != null) {
                    listener.onProgress(contentLength, progress);
                }
            }

            randomAccessFile.close();
            inputStream.close();

            Logger.info("OkHttpUtil", "download success");
            if (listener != null) {
                listener.onSuccess("success");
            }
        } catch (Exception e) {

            Logger.error("OkHttpUtil", "download error ," + e.getMessage());
            if (listener != null) {
                listener.onError(3, e.getMessage());
            }
        } finally {

            if (inputStream != null) {

                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Builds a URL-encoded query. Null entries and entries with an empty key or value are skipped.
     * The "params" entry always goes last, whatever the map order. Example: {a=1, params=x y}
     * gives "a=1&params=x+y".
     */
    private static String buildQuery(Map<String, String> params) {
        if (params == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            if (next == null || TextUtils.isEmpty(next.getKey()) || TextUtils.isEmpty(next.getValue())) {
                continue;
            }
            if (TextUtils.equals(next.getKey(), "params")) {
                continue;
            }
            sb.append(URLEncoder.encode(next.getKey()));
            sb.append("=");
            sb.append(URLEncoder.encode(next.getValue()));
            if (iterator.hasNext()) {
                sb.append("&");
            }
        }

        if (params.get("params") != null) {

            // When "params" or a skipped entry came last, the loop has already left a trailing
            // "&". This check keeps a single separator before params.
            if (!sb.toString().endsWith("&")) {
                sb.append("&");
            }
            sb.append(URLEncoder.encode("params"));
            sb.append("=");
            sb.append(URLEncoder.encode(params.get("params")));
        }

        return sb.toString();
    }

    /**
     * onSuccess receives the response text from getAsync, or "success" from downloadFile. onError
     * receives code -1 or 7 from getAsync and 3 from downloadFile. onProgress is called only by
     * downloadFile.
     */
    public interface DownloadListener {
        void onSuccess(String body);

        void onError(int errorCode, String msg);

        void onProgress(int total, int progress);

    }
}
