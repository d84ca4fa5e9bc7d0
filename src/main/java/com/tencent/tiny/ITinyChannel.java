package com.tencent.tiny;

import com.tencent.tiny.base.TinyUidToken;
import com.tencent.tiny.iptransform.ITinyIPTrans;

/**
 * What a user of the channel needs: send a command, follow the channel's events, and the login
 * token in use.
 */
public interface ITinyChannel {

    TinyUidToken getUidToken();

    long sendMsg(String cmd, String extraHeader, byte[] content, TinyReqListener reqListener);

    void addEventListener(TinyChannel.TinyListener listener);

    void removeEventListener(TinyChannel.TinyListener listener);

    void setIpTransformer(ITinyIPTrans ipTransformer);
}
