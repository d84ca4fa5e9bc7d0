/*
 * Result of one fetch: either the saved file's path or an error message.
 */
package com.tencent.abckit.download;

public interface DownloadCallback {
    void onSuccess(String outputPath);
    void onFailure(String errMsg);
}
