/*
 * Contract for resolving a domain to an address string, with fast, blocking and timed variants
 * plus a network reachability check.
 */
package com.tencent.abcmouse.web;

import java.util.concurrent.TimeUnit;

public interface DNSService {
    //预解析
    String fastResolve(String domain);

    //解析
    String resolve(String domain);

    //解析
    String resolve(String domain, long timeout, TimeUnit timeUnit);

    //网络是否可达
    boolean isNetReachable();
}
