/*
 * Checks the request header text HttpRequestPackage builds from a JSON request (method, url, body,
 * cookie) and a user-agent string, with each header line ending in CRLF.
 */
package com.tencent.abcmouse.wnshttp;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.tencent.abcmouse.wnshttp.httppackage.HttpRequestPackage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A native HTTP request as TinyChannelManager.sendWebsoData packs it (its header text). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpRequestPackageTest {
    @Test
    public void postHasItsRequestLineAndHeaderLines() throws Exception {
        JSONObject request = new JSONObject().put("method", "POST").put("url", "https://lyrics.example:8443/apis/get?v=1")
                .put("body", "arguments=[7]").put("cookie", "uin=1");
        HttpRequestPackage pack = new HttpRequestPackage("ABCmouseCocos", request);
        // The request line keeps the path and query. The non-default port 8443 stays in Host. The
        // cookie adds a Cookie line, and the body adds a form-urlencoded Content-Type after it.
        assertEquals("POST /apis/get?v=1 HTTP/1.1\r\nHost: lyrics.example:8443\r\nUser-Agent: ABCmouseCocos\r\n"
                + "Cookie: uin=1\r\nContent-Type: application/x-www-form-urlencoded\r\n", pack.getHeaderString());
    }

    @Test
    public void getWithoutBodyOrCookieHasOnlyItsLines() throws Exception {
        HttpRequestPackage pack = new HttpRequestPackage("ABCmouseCocos", new JSONObject().put("url", "https://a.example"));
        assertEquals("GET", pack.getMethod());
        // With no method the package uses GET, and a url with no path gets "/". With no cookie or
        // body, only the request line, Host and User-Agent are written.
        assertEquals("GET / HTTP/1.1\r\nHost: a.example\r\nUser-Agent: ABCmouseCocos\r\n", pack.getHeaderString());
    }
}
