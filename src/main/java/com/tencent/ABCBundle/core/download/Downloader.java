/*
 * Contract for fetching a URL into a file and reporting progress, success or failure through an
 * HttpCallback.
 */
package com.tencent.ABCBundle.core.download;

import com.tencent.ABCBundle.util.OkHttpUtil.HttpCallback;

import java.io.File;

public interface Downloader {
    void download(final String url, final File storeFile, final int blockSize,
                  final int blockCount, final HttpCallback callback);
}
