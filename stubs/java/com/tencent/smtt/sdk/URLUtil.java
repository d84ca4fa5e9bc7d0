/*
 * Stand-in for the X5 URLUtil (an SDK no registry serves), over Android's own.
 */
package com.tencent.smtt.sdk;

public final class URLUtil {
    private URLUtil() {
    }

    public static boolean isNetworkUrl(String url) {
        return android.webkit.URLUtil.isNetworkUrl(url);
    }
}
