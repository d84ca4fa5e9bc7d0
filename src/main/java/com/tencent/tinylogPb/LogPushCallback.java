/*
 * Receives each parsed log-upload push, or a failure code and message.
 */
package com.tencent.tinylogPb;

public interface LogPushCallback {
    void onFailure(int code, String msg);

    void onSuccess(PbTinylog.LogPush logPush);
}
