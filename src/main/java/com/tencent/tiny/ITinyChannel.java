package com.tencent.tiny;

import com.tencent.tiny.base.TinyUidToken;
import com.tencent.tiny.iptransform.ITinyIPTrans;

/**
 * What a caller needs of a channel: send a command with its own reply listener, listen to the
 * channel's events, read the login token and set the address resolver.
 */
public interface ITinyChannel {

    TinyUidToken getUidToken();

    long sendMsg(String cmd, String extraHeader, byte[] content, TinyReqListener reqListener);

    void addEventListener(TinyChannel.TinyListener listener);

    void removeEventListener(TinyChannel.TinyListener listener);

    void setIpTransformer(ITinyIPTrans ipTransformer);
}
