/*
 * Implements every UpdateListener callback as an empty method, so a subclass overrides only the
 * events it needs and silently ignores the rest.
 */
package com.tencent.tinyfix.update;

public class UpdateListenerAdapter implements UpdateListener {

    @Override
    public void onDownloadProcess(int total, int fileSize) {

    }

    @Override
    public void onDownloadFinished() {

    }

    @Override
    public void onMergeFinished() {

    }

    @Override
    public void onUpdated() {

    }

    @Override
    public void onRetry() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onError(int code, String exception) {

    }

    @Override
    public void onRollBack(String fromVersion, String toVersion) {

    }
}
