package com.tencent.tiny.iptransform;

/**
 * An IP for a host, with an optional port, scheme and extra header lines.
 */
public class TinyIPTransResult {

    public String ip;
    public ExtraInfo extraInfo = new ExtraInfo();

    public static class ExtraInfo {
        public int port;
        public String scheme;
        public String extraHeader;
    }
}
