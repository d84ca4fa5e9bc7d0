package com.tencent.tiny.push;

/**
 * One pushed message: its command (url) and its body.
 */
public class TinyRequest {

    public String url;
    public byte[] bizBuf;

    @Override
    public String toString() {
        return "TinyRequest{url=" + url + ", bizBuf=" + (bizBuf == null ? 0 : bizBuf.length) + " bytes}";
    }
}
