// Stand-in for the PRDownloader fork's PRDownloader (obfuscated f_2): a(context, config) =
// initialize, a(url, dir, name) = a new download's builder, a(id) = pause, b(id) = cancel,
// a() = cancel all. Downloads run on three threads, in priority order.
package com.downloader;

import android.content.Context;

import com.downloader.f.a_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class f_2 {
    private static volatile g_2 config;
    private static final Map<Integer, a_2> running = new ConcurrentHashMap<>();
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>());

    static {
        executor.allowCoreThreadTimeOut(true);
    }

    public static void a(Context context, g_2 downloaderConfig) {
        config = downloaderConfig;
    }

    public static g_2 getConfig() {
        if (config == null) {
            config = g_2.a().a();
        }
        return config;
    }

    public static a_2.Builder a(String url, String dirPath, String fileName) {
        return new a_2.Builder(url, dirPath, fileName);
    }

    /** Queues the request unless the same download (url, dir and name) is on already; its id. */
    public static int start(a_2 request) {
        if (running.putIfAbsent(request.getId(), request) == null) {
            executor.execute(request);
        }
        return request.getId();
    }

    public static void finished(a_2 request) {
        running.remove(request.getId(), request);
    }

    public static void a(int id) {
        a_2 request = running.get(id);
        if (request != null) {
            request.pause();
        }
    }

    public static void b(int id) {
        a_2 request = running.get(id);
        if (request != null) {
            request.cancel();
        }
    }

    public static void a() {
        for (a_2 request : running.values()) {
            request.cancel();
        }
    }
}
