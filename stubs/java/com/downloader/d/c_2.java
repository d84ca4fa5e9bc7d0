// Stand-in for the PRDownloader fork's okhttp HttpClient (obfuscated d.c_2) and its factory
// (c_2.a_2: a() = make the shared OkHttpClient b from the config's timeouts, a(url, ip) = a client
// for one download; a subclass may give b another Dns to reach that IP).
package com.downloader.d;

import com.downloader.f_2;
import com.downloader.g_2;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class c_2 implements b_2 {
    private final OkHttpClient client;
    private final String url;
    private volatile Call call;

    public c_2(OkHttpClient client, String url) {
        this.client = client;
        this.url = url;
    }

    @Override
    public Response a(Map<String, String> headers, long rangeStart) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        if (rangeStart > 0) {
            request.header("Range", "bytes=" + rangeStart + "-");
        }
        call = client.newCall(request.build());
        return call.execute();
    }

    @Override
    public void b() {
        Call running = call;
        if (running != null) {
            running.cancel();
        }
    }

    public static class a_2 {
        protected OkHttpClient b;

        public synchronized void a() {
            if (b == null) {
                g_2 config = f_2.getConfig();
                b = new OkHttpClient.Builder()
                        .connectTimeout(config.connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(config.readTimeout, TimeUnit.MILLISECONDS)
                        .build();
            }
        }

        public b_2 a(String url, String ip) {
            a();
            return new c_2(b, url);
        }
    }
}
