/*
 * Derives local cache keys for media URLs and reads a content checksum from HTTP response headers
 * for the player proxy.
 */
package com.tencent.abcmouse;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.OskMd5;
import com.tencent.edu.arm.player.proxy.CacheKeyGenerator;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlCacheKeyGenerator implements CacheKeyGenerator {
    public static String ipAddressPattern = "(\\d*\\.){3}\\d*";

    @Override
    public String getCacheKey(String url) {
        String cacheKey = null;

        if (URLUtil.isNetworkUrl(url)) {
            // 文件缓存key，本地文件缓存用
            URL urlObj = null;
            try {
                urlObj = new URL(url);
            } catch (MalformedURLException e) {
                Logger.logException("ArmCacheKeyGenerator", "ArmCacheKeyGenerator", e);
                urlObj = null;
            }

            if (urlObj != null) {
                // Only the URL path is hashed, so the same path on different hosts or with
                // different query strings maps to one key. The key is the first 20 hex characters
                // of the MD5, and a malformed URL yields null.
                cacheKey = OskMd5.md5(urlObj.getPath()).substring(0, 20);
            }
        } else {
            // Non-network URLs, such as local paths, are used unchanged as their own key.
            cacheKey = url;
        }
        return cacheKey;
    }

    @Override
    public String getHttpContentMd5FromRespHeaders(String urlKey, Bundle headers) {
        if (headers != null) {
            for (String key : headers.keySet()) {
                if (TextUtils.equals(key, "ETag")) {
                    // The ETag value comes back with its quotes removed, so abc in quotes yields
                    // abc. With no headers or no ETag the result is an empty string.
                    return headers.getString(key).replace("\"", "");
                }
            }
        }

        return "";
    }

}
