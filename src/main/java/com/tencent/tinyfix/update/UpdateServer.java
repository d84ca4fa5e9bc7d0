/*
 * Requests a hot update client accepts: check, download, silent update and error-driven rollback.
 * CheckCallback receives a check's result or failure.
 */
package com.tencent.tinyfix.update;

public interface UpdateServer {
    void checkUpdate(String secretKey, CheckCallback callback);
    void requestUpdate(HotUpdatePack pack);
    void requestSilentUpdate();
    void reportError(int type, String exception);



    public interface CheckCallback{
        void onResult(boolean found, HotUpdatePack pack);
        void onError(int code, String response);
    }
}
