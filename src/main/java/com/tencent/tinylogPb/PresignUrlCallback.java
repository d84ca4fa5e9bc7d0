/*
 * Receives the parsed presign URL response, or a failure code and message.
 */
package com.tencent.tinylogPb;

public interface PresignUrlCallback {
    void onFailure(int code, String msg);

    void onSuccess(PbTinylog.PresignUrlRsp presignUrlRsp);
}
