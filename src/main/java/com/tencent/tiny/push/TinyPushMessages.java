package com.tencent.tiny.push;

import java.util.ArrayList;

/**
 * One batch of pushes from the server.
 */
public class TinyPushMessages {

    public ArrayList<TinyRequest> pushMsgList = new ArrayList<>();
}
