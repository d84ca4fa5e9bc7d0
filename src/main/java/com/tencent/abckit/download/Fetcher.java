/*
 * Downloads url into dir under fileName and reports the outcome to the callback.
 */
package com.tencent.abckit.download;

public interface Fetcher {
    void fetch(String url, String dir, String fileName, DownloadCallback callback);
}
