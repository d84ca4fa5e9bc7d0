/*
 * Callbacks for each stage of a hot update: progress, download end, merge, update, retry, restart,
 * error and rollback.
 */
package com.tencent.tinyfix.update;

public interface UpdateListener {
    void onDownloadProcess(int total, int fileSize);
    void onDownloadFinished();
    void onMergeFinished();
    void onUpdated();
    void onRetry();
    void onRestart();
    void onError(int code, String exception);
    void onRollBack(String fromVersion, String toVersion);
}
