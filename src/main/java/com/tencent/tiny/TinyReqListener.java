package com.tencent.tiny;

/**
 * The answer to one sent command, matched by its sequence number; req is the body that was sent.
 */
public interface TinyReqListener {

    void onMessage(long seqNo, String cmd, byte[] req, byte[] rsp);

    void onError(long seqNo, String cmd, int channelCode, int errorCode, String errorMessage, byte[] req, byte[] rsp);
}
