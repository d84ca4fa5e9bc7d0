/*
 * Stand-in for SonicCacheInterceptor of the Sonic SDK (not served by any registry): a page the
 * app already holds for a session. A session asks it, then the next one, before it fetches.
 */
package com.tencent.sonic.sdk;

public abstract class SonicCacheInterceptor {
    final SonicCacheInterceptor next;

    public SonicCacheInterceptor(SonicCacheInterceptor next) {
        this.next = next;
    }

    /** The page's HTML, or null to ask the next one or fetch it. */
    public abstract String getCacheData(SonicSession session);
}
