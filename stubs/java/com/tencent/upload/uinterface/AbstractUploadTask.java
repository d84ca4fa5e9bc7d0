// Stand-in for the upload SDK's AbstractUploadTask: one upload, whose subclass builds the business
// data and hears the outcome. The stand-in upload service runs no upload, so the outcome methods
// are reached only through the subclass's own calls (onError reports the error, then ends the task).
package com.tencent.upload.uinterface;

import com.tencent.upload.network.route.UploadRoute;

public abstract class AbstractUploadTask {
    protected String mFilePath;
    protected Session mSavedSession;
    private final byte[] extra;

    public AbstractUploadTask(byte[] extra) {
        this.extra = extra;
    }

    public byte[] buildExtra() {
        return extra;
    }

    public abstract TaskTypeConfig getUploadTaskType();

    protected void onUploadSucceed(Object result) {
    }

    protected void onUploadError(int errorCode, String errorMsg) {
    }

    protected void processFileUploadFinishRsp(byte[] data) {
    }

    public void onError(int errorCode, String errorMsg) {
        onUploadError(errorCode, errorMsg);
        onDestroy();
    }

    public void onDestroy() {
    }

    public String getFilePath() {
        return mFilePath;
    }

    /** The connection an upload used. */
    public static class Session {
        private final UploadRoute route;

        public Session(UploadRoute route) {
            this.route = route;
        }

        public UploadRoute getUploadRoute() {
            return route;
        }
    }
}
