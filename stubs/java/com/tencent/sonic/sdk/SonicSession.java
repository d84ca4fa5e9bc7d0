/*
 * Replacement for SonicSession of the Sonic SDK (com.tencent.sonic.sdk, not served by any
 * registry): fetches one page on the runtime's thread (with the runtime's cookies and user agent
 * and the config's headers; a cache interceptor's page first) while its WebView starts. When the
 * client is ready it loads the URL, and the WebView's request for it gets the fetched page once,
 * through requestResource; if the fetch failed the WebView loads the page itself. Cookies the
 * server sets go to the runtime. Nothing is kept after the page's load; p() is destroy, under the
 * name the code calls.
 */
package com.tencent.sonic.sdk;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SonicSession {
    private static final String TAG = "SonicSession";
    /** How long the WebView's request waits for a fetch still under way. */
    private static final long WAIT_SECONDS = 10;

    public final String url;
    private final SonicEngine engine;
    private final SonicSessionConfig config;
    private final CountDownLatch fetched = new CountDownLatch(1);
    private final Map<String, String> headers = new HashMap<>();
    private String mimeType = "text/html";
    private String encoding = "utf-8";
    private byte[] page;
    private boolean destroyed;
    private SonicSessionClient client;

    SonicSession(SonicEngine engine, String url, SonicSessionConfig config) {
        this.engine = engine;
        this.url = url;
        this.config = config;
        engine.getRuntime().postTaskToThread(this::fetch, 0);
    }

    public boolean bindClient(SonicSessionClient client) {
        this.client = client;
        client.session = this;
        return true;
    }

    public SonicSessionClient getSessionClient() {
        return client;
    }

    public void p() {
        synchronized (this) {
            destroyed = true;
            page = null;
        }
        if (client != null) {
            client.session = null;
            client = null;
        }
        engine.onSessionDestroyed(this);
    }

    synchronized boolean onClientReady() {
        if (destroyed || client == null) {
            return false;
        }
        client.loadUrl(url, null);
        return true;
    }

    Object onRequestResource(String requestUrl) {
        if (!url.equals(requestUrl)) {
            return null;
        }
        try {
            fetched.await(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        byte[] body;
        synchronized (this) {
            body = page;
            page = null;
        }
        return body == null ? null : engine.getRuntime().createWebResourceResponse(mimeType, encoding, new ByteArrayInputStream(body), headers);
    }

    synchronized void onPageFinish() {
        page = null;
    }

    private void fetch() {
        SonicRuntime runtime = engine.getRuntime();
        try {
            String html = null;
            for (SonicCacheInterceptor cache = config.cacheInterceptor; cache != null && html == null; cache = cache.next) {
                html = cache.getCacheData(this);
            }
            byte[] body = html != null ? html.getBytes("UTF-8") : runtime.isNetworkValid() ? request(runtime) : null;
            synchronized (this) {
                if (!destroyed) {
                    page = body;
                }
            }
        } catch (IOException e) {
            runtime.log(TAG, Log.ERROR, "fetching " + url + " failed: " + e);
            runtime.notifyError(client, url, -1);
        } finally {
            fetched.countDown();
        }
    }

    private byte[] request(SonicRuntime runtime) throws IOException {
        Intent intent = new Intent();
        for (Map.Entry<String, String> header : config.requestHeaders.entrySet()) {
            intent.putExtra(header.getKey(), header.getValue());
        }
        String cookie = runtime.getCookie(url);
        if (!TextUtils.isEmpty(cookie)) {
            intent.putExtra("Cookie", cookie);
        }
        intent.putExtra("User-Agent", runtime.getUserAgent());
        SonicSessionConnection connection = config.connectionInterceptor != null
                ? config.connectionInterceptor.getConnection(this, intent) : new SonicSessionConnection(this, intent);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getResponseStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        for (Map.Entry<String, List<String>> field : connection.getResponseHeaderFields().entrySet()) {
            String name = field.getKey();
            if (name == null) {
                continue; // the status line
            }
            if (name.equalsIgnoreCase("Set-Cookie")) {
                runtime.setCookie(url, field.getValue());
                continue;
            }
            String value = TextUtils.join(", ", field.getValue());
            headers.put(name, value);
            if (name.equalsIgnoreCase("Content-Type")) {
                String[] parts = value.split(";");
                mimeType = parts[0].trim();
                for (String part : parts) {
                    if (part.trim().toLowerCase().startsWith("charset=")) {
                        encoding = part.trim().substring("charset=".length());
                    }
                }
            }
        }
        return out.toByteArray();
    }
}
