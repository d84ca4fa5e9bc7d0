/*
 * Each fetch runs on a new thread named "abckit-fetch", so the callback fires on that worker
 * thread, not the caller's. The body streams into fileName.tmp and is then renamed onto the
 * target. A non-200 HTTP status or any IOException ends in onFailure.
 */
package com.tencent.abckit.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches each URL on a thread of its own into dir/fileName, through a temporary file so that a
 * broken download never counts as done, and reports the saved path or the error.
 */
public class HttpFetcher implements Fetcher {
    @Override
    public void fetch(final String url, final String dir, final String fileName, final DownloadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(dir, fileName);
                File temp = new File(dir, fileName + ".tmp");
                try {
                    // The result is not checked, so if the directory can't be made, the
                    // FileOutputStream below throws instead.
                    file.getParentFile().mkdirs();
                    URLConnection connection = new URL(url).openConnection();
                    // Connections that are not HTTP, such as file URLs, skip the status check and
                    // are copied as they are.
                    if (connection instanceof HttpURLConnection
                            && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                        callback.onFailure("http " + ((HttpURLConnection) connection).getResponseCode());
                        ((HttpURLConnection) connection).disconnect();
                        return;
                    }
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    // renameTo returns false instead of throwing, so the failure is turned into an
                    // IOException to reach the same cleanup and onFailure.
                    if (!temp.renameTo(file)) {
                        throw new IOException("can't move " + temp + " to " + file);
                    }
                    callback.onSuccess(file.getPath());
                } catch (IOException e) {
                    // Deletes any partial temp file; the target file is left untouched on every
                    // failure path.
                    temp.delete();
                    callback.onFailure(e.toString());
                }
            }
        }, "abckit-fetch").start();
    }
}
