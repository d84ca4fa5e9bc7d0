/*
 * Plain holder, marked @CalledByNative, for one reliable message's uid, sequence number,
 * timestamp, expiry and room id, set once by the constructor; toString renders all five, quoting
 * the three int fields after reliableSeq.
 */
package com.tencent.tiny.push;

import com.tencent.tiny.base.CalledByNative;

@CalledByNative
public class TinyReliableMessage {

    public String uid;

    public int reliableSeq;

    public int msgTimeStamp;

    public int msgExpire;

    public int roomId;

    public TinyReliableMessage(String uid, int reliableSeq, int msgTimeStamp, int msgExpire, int roomId) {
        this.uid = uid;
        this.reliableSeq = reliableSeq;
        this.msgTimeStamp = msgTimeStamp;
        this.msgExpire = msgExpire;
        this.roomId = roomId;
    }

    @Override
    public String toString() {
        return "TinyReliableMessage{" + "uid='" + uid + '\'' + ", reliableSeq=" + reliableSeq + ", msgTimeStamp='" + msgTimeStamp + '\''
                + ", msgExpire='" + msgExpire + '\'' + ", roomId='" + roomId + '\'' + '}';
    }
}
