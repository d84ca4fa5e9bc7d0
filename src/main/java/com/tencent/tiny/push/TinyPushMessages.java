package com.tencent.tiny.push;

import com.tencent.tiny.base.CalledByNative;

import java.util.ArrayList;

/**
 * The messages of one push, handed to TinyChannel.TinyListener.onPush.
 */
@CalledByNative
public class TinyPushMessages {

    public ArrayList<TinyRequest> pushMsgList = new ArrayList<>();

    @Override
    public String toString() {
        return "TinyPushMessages" + pushMsgList;
    }
}
