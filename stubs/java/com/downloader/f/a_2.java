// Stand-in for the PRDownloader fork's DownloadRequest (obfuscated f.a_2) and its builder
// (a(name, value) = a header, a(priority), a(ip) = the IP to reach the server at, handed to the
// HTTP client factory, a() = build). The listener setters are a(...), and a(b_2) starts the
// download and answers its id. The file is written as name + ".temp" and renamed when complete;
// listeners hear on the main thread; every failure of a run, a bad URL too, reaches onError.
package com.downloader.f;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.Priority;
import com.downloader.Progress;
import com.downloader.b_2;
import com.downloader.c_2;
import com.downloader.d_2;
import com.downloader.e_2;
import com.downloader.f_2;
import com.downloader.g_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class a_2 implements Runnable, Comparable<a_2> {
    private static final String TAG = "PRDownloader";
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int QUEUED = 0, RUNNING = 1, PAUSED = 2, CANCELLED = 3;

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final String ip;
    private final Map<String, String> headers;
    private final Priority priority;
    private final long sequence = SEQUENCE.incrementAndGet();
    private volatile int status = QUEUED;
    private volatile com.downloader.d.b_2 client;
    private c_2 onPause;
    private d_2 onProgress;
    private com.downloader.a_2 onCancel;
    private e_2 onStartOrResume;
    private b_2 onDownload;

    private a_2(Builder builder) {
        url = builder.url;
        dirPath = builder.dirPath;
        fileName = builder.fileName;
        ip = builder.ip;
        headers = builder.headers;
        priority = builder.priority;
    }

    public int getId() {
        return (url + File.separator + dirPath + File.separator + fileName).hashCode();
    }

    public a_2 a(c_2 listener) {
        onPause = listener;
        return this;
    }

    public a_2 a(d_2 listener) {
        onProgress = listener;
        return this;
    }

    public a_2 a(com.downloader.a_2 listener) {
        onCancel = listener;
        return this;
    }

    public a_2 a(e_2 listener) {
        onStartOrResume = listener;
        return this;
    }

    public int a(b_2 listener) {
        onDownload = listener;
        return f_2.start(this);
    }

    public void pause() {
        stop(PAUSED);
    }

    public void cancel() {
        stop(CANCELLED);
    }

    private void stop(int newStatus) {
        status = newStatus;
        com.downloader.d.b_2 running = client;
        if (running != null) {
            running.b();
        }
    }

    @Override
    public int compareTo(a_2 other) {
        int byPriority = other.priority.compareTo(priority);
        return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
    }

    @Override
    public void run() {
        try {
            if (status == QUEUED) {
                status = RUNNING;
                if (onStartOrResume != null) {
                    post(() -> onStartOrResume.onStartOrResume(url));
                }
                download();
            }
        } catch (IOException | RuntimeException e) {
            if (status == RUNNING) {
                fail(new Error(String.valueOf(e), Error.CONNECTION_ERROR, url));
            }
        } finally {
            f_2.finished(this);
            if (status == PAUSED && onPause != null) {
                post(() -> onPause.onPause(url));
            } else if (status == CANCELLED) {
                new File(dirPath, fileName + ".temp").delete();
                if (onCancel != null) {
                    post(() -> onCancel.onCancel(url));
                }
            }
        }
    }

    private void download() throws IOException {
        g_2 config = f_2.getConfig();
        File file = new File(dirPath, fileName);
        File temp = new File(dirPath, fileName + ".temp");
        // PRDownloader keeps each download's progress in its database so a download can resume,
        // but this stub keeps no database. With the flag on, it resumes from the length of any
        // temp file left behind. With the flag off, it deletes that file, so the length read next
        // is 0 and the download starts again from the first byte.
        if (!config.databaseEnabled) {
            temp.delete();
        }
        long current = temp.length();
        client = config.httpClientFactory.a(url, ip);
        if (status != RUNNING) {
            return;
        }
        try (Response response = client.a(headers, current)) {
            if (!response.isSuccessful()) {
                fail(new Error("HTTP " + response.code() + " " + response.message(), response.code(), url));
                return;
            }
            if (response.code() != 206) {
                current = 0;
            }
            ResponseBody body = response.body();
            long total = body.contentLength() < 0 ? -1 : current + body.contentLength();
            File dir = new File(dirPath);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("can't make " + dir);
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp, current > 0)) {
                byte[] buffer = new byte[8192];
                int lastPercent = -1;
                long lastPost = 0;
                for (int n; status == RUNNING && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    Progress progress = new Progress(current, total);
                    long now = System.nanoTime();
                    if (onProgress != null && (progress.progress != lastPercent || total < 0 && now - lastPost > 100_000_000L)) {
                        lastPercent = progress.progress;
                        lastPost = now;
                        post(() -> onProgress.onProgress(progress));
                    }
                }
            }
        }
        if (status != RUNNING) {
            return;
        }
        if (file.exists() && !file.delete() || !temp.renameTo(file)) {
            fail(new Error("can't write " + file, Error.CONNECTION_ERROR, url));
            return;
        }
        com.downloader.g.a_2.b(TAG, "downloaded " + url + " to " + file);
        if (onDownload != null) {
            post(() -> onDownload.onDownloadComplete(url, file, ip));
        }
    }

    private void fail(Error error) {
        com.downloader.g.a_2.a(TAG, "download failed: " + error);
        if (onDownload != null) {
            post(() -> onDownload.onError(error, ip));
        }
    }

    private static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static class Builder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private Priority priority = Priority.MEDIUM;
        private String ip;

        public Builder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public Builder a(String name, String value) {
            if (name != null && !name.isEmpty() && value != null) {
                headers.put(name, value);
            }
            return this;
        }

        public Builder a(Priority downloadPriority) {
            priority = downloadPriority;
            return this;
        }

        public Builder a(String downloadIp) {
            ip = downloadIp;
            return this;
        }

        public a_2 a() {
            return new a_2(this);
        }
    }
}
