package com.tencent.tiny.util;

import com.tencent.tiny.TinyReqListener;

/**
 * A sent command waiting for its answer.
 */
public class TinyReqItem {

    public TinyReqListener reqListener;
    public long seqNo;
    public String cmd;
    public byte[] reqData;

    public TinyReqItem(TinyReqListener reqListener, long seqNo, String cmd, byte[] reqData) {
        this.reqListener = reqListener;
        this.seqNo = seqNo;
        this.cmd = cmd;
        this.reqData = reqData;
    }
}
