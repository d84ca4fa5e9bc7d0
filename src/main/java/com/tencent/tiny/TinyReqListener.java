package com.tencent.tiny;

/**
 * The answer to one sendMsg, on the main thread: the reply, or an error with the channel's code,
 * the server's code and message. reqData is the body that was sent.
 */
public interface TinyReqListener {

    void onMessage(long seqNo, String cmd, byte[] reqData, byte[] rspData);

    void onError(long seqNo, String cmd, int channelCode, int errorCode, String errorMessage,
                 byte[] reqData, byte[] rspData);
}
