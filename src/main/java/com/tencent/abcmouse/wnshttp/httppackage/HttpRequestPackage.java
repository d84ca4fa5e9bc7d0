package com.tencent.abcmouse.wnshttp.httppackage;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * An HTTP request to be proxied over the channel (wns_proxy.HttpReq), read from the JSON that
 * WnsHttp builds: {"method": "GET"|"POST"|…, "url", "body", "cookie"}. The header text holds the
 * request line and the header lines, each ended by CRLF, e.g.
 * "POST /a?b=1 HTTP/1.1\r\nHost: h.example\r\nUser-Agent: ABCmouseCocos\r\nCookie: k=v\r\n…".
 */
public class HttpRequestPackage {
    private static final String CRLF = "\r\n";

    private final String method;
    private final String host;
    private final String body;
    private final String header;

    public HttpRequestPackage(String appName, JSONObject request) {
        method = request.optString("method", "GET").toUpperCase();
        Uri url = Uri.parse(request.optString("url"));
        host = url.getAuthority() == null ? "" : url.getAuthority();
        body = request.optString("body");
        String path = TextUtils.isEmpty(url.getEncodedPath()) ? "/" : url.getEncodedPath();
        String query = url.getEncodedQuery();
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(path).append(query == null ? "" : "?" + query).append(" HTTP/1.1").append(CRLF);
        addHeaderItem(sb, "Host", host);
        addHeaderItem(sb, "User-Agent", appName);
        addHeaderItem(sb, "Cookie", request.optString("cookie"));
        if (!body.isEmpty()) {
            addHeaderItem(sb, "Content-Type", "application/x-www-form-urlencoded");
        }
        header = sb.toString();
    }

    /** An empty value adds no line. */
    private static void addHeaderItem(StringBuilder sb, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            sb.append(name).append(": ").append(value).append(CRLF);
        }
    }

    public String getMethod() {
        return method;
    }

    public String getHost() {
        return host;
    }

    public String getHeaderString() {
        return header;
    }

    public String getBodyString() {
        return body;
    }
}
