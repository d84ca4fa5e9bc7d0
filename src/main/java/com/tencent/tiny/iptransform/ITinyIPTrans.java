package com.tencent.tiny.iptransform;

/**
 * Turns a host into the IP to connect to (HTTPDNS); null keeps the host.
 */
public interface ITinyIPTrans {

    TinyIPTransResult getIPWithDomain(String domain);
}
