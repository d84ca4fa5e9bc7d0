package com.tencent.abcmouse.wnshttp;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.tencent.abcmouse.wnshttp.httppackage.HttpRequestPackage;
import com.tencent.abcmouse.wnshttp.webso.WebSoRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import stubs.server.StubServer;
import wns_proxy.EnumHttpMethod;
import wns_proxy.HttpReq;
import wns_proxy.HttpRsp;

/** A native HTTP request as TinyChannelManager.sendWebsoData sends it, through the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebSoRequestTest {
    private static final String CMD = "abcmouse.h5.webso";

    @Test
    public void httpRequestGoesAsWupAndItsAnswerComesBack() throws Exception {
        JSONObject request = new JSONObject().put("method", "POST").put("url", "https://lyrics.example:8443/apis/get?v=1")
                .put("body", "arguments=[7]").put("cookie", "uin=1");
        HttpRequestPackage pack = new HttpRequestPackage("ABCmouseCocos", request);
        assertEquals("POST /apis/get?v=1 HTTP/1.1\r\nHost: lyrics.example:8443\r\nUser-Agent: ABCmouseCocos\r\n"
                + "Cookie: uin=1\r\nContent-Type: application/x-www-form-urlencoded\r\n", pack.getHeaderString());

        HttpReq req = new HttpReq(EnumHttpMethod.convert("e" + pack.getMethod()).value(), pack.getHeaderString(), pack.getBodyString(), pack.getHost());
        byte[] wup = new WebSoRequest(CMD, 0L, req, "").encode(CMD, "request-1");

        HttpRsp rsp = WebSoRequest.onResponse(gateway(wup), WebSoRequest.getUniKey(CMD));
        assertEquals("lyrics.example:8443", new JSONObject(rsp.body).getString("host"));
    }

    @Test
    public void getWithoutBodyOrCookieHasOnlyItsLines() throws Exception {
        HttpRequestPackage pack = new HttpRequestPackage("ABCmouseCocos", new JSONObject().put("url", "https://a.example"));
        assertEquals("GET", pack.getMethod());
        assertEquals("GET / HTTP/1.1\r\nHost: a.example\r\nUser-Agent: ABCmouseCocos\r\n", pack.getHeaderString());
    }

    /** The gateway's answer to one channel message. */
    private static byte[] gateway(byte[] body) throws Exception {
        StubServer.start();
        HttpURLConnection msg = (HttpURLConnection) new URL("https://online.socket.example/ws/socket.io").openConnection();
        msg.setRequestMethod("POST");
        msg.setRequestProperty("X-Tiny-Frame", "msg");
        msg.setRequestProperty("X-Tiny-Cmd", CMD);
        msg.setDoOutput(true);
        try (OutputStream out = msg.getOutputStream()) {
            out.write(body);
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = msg.getInputStream()) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                answer.write(chunk, 0, n);
            }
        }
        return answer.toByteArray();
    }
}
