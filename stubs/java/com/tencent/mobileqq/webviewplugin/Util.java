/*
 * Stand-in for Util of the WebView plug-in engine (not served by any registry): hides the session
 * id of a URL before it is logged.
 */
package com.tencent.mobileqq.webviewplugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Util {
    private static final Pattern SID = Pattern.compile("([?&#]sid=)[^&#]*", Pattern.CASE_INSENSITIVE);

    private Util() {
    }

    /** "a?sid=123&b=1" with "***" gives "a?sid=***&b=1". */
    public static String hideSidInUrl(String url, String replacement) {
        return url == null ? null : SID.matcher(url).replaceAll("$1" + Matcher.quoteReplacement(replacement));
    }
}
