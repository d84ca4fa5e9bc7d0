package com.tencent.tiny.iptransform;

/**
 * Resolves the channel's host to an address of the caller's choice (e.g. HTTPDNS); null keeps the
 * host as it is.
 */
public interface ITinyIPTrans {

    TinyIPTransResult getIPWithDomain(String domain);
}
