package com.tencent.tiny.util;

import com.tencent.tiny.TinyReqListener;

/**
 * A request waiting for its answer: the listener to tell, and the body that was sent.
 */
public class TinyReqItem {

    public final TinyReqListener reqListener;
    public final byte[] reqData;

    public TinyReqItem(TinyReqListener reqListener, long seqNo, String cmd, byte[] reqData) {
        this.reqListener = reqListener;
        this.reqData = reqData;
    }
}
