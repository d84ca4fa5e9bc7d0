package com.tencent.edu.arm.player.proxy;

import android.os.Bundle;

/**
 * Names the cache entry of a URL, and finds the content MD5 in an answer's headers for the cache's
 * MD5 check ("" when there is none).
 */
public interface CacheKeyGenerator {
    String getCacheKey(String url);

    String getHttpContentMd5FromRespHeaders(String urlKey, Bundle headers);
}
