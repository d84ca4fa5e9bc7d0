package com.tencent.tiny.iptransform;

/**
 * An address for the channel's host: the IP, and optionally a port (0 keeps the URL's), a scheme
 * and extra header lines ("Name: value\r\n") for the connection.
 */
public class TinyIPTransResult {

    public String ip;

    public final ExtraInfo extraInfo = new ExtraInfo();

    public static class ExtraInfo {
        public int port;
        public String scheme;
        public String extraHeader;
    }
}
