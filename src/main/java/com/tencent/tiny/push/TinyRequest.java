package com.tencent.tiny.push;

/**
 * One push: its command (url) and its body.
 */
public class TinyRequest {

    public String url;
    public byte[] bizBuf;
}
