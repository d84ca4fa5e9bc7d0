/*
 * Wraps one outgoing request built from a command name, a user id, an HttpReq body and a refer
 * value, and hands them to the parent class through uniKey, getReq and getCmdString. The key for
 * the body is derived from the command, and onResponse turns raw reply bytes back into an HttpRsp
 * under a key of the same kind.
 */
package com.tencent.abcmouse.wnshttp.webso;

import android.text.TextUtils;

import com.qq.taf.jce.JceStruct;

import wns_proxy.HttpReq;
import wns_proxy.HttpRsp;

public class WebSoRequest extends QzoneExternalRequest {
    private JceStruct req;
    private String uniKey;
    private String cmd;

    public WebSoRequest(String cmd, long uin, HttpReq httpReq, String refer) {
        setRefer(refer);
        setHostUin(uin);
        setLoginUserId(uin);
        req = httpReq;
        this.cmd = cmd;
        needCompress = false;
        uniKey = getUniKey(cmd);
    }

    public WebSoRequest() {
    }

    // The key is the last dot-separated segment of the command
    public static String getUniKey(String cmd) {
        // For example "a.b.c" gives "c", a command with no dots gives itself, and a null or empty
        // command gives null.
        String uni = null;
        if (!TextUtils.isEmpty(cmd)) {
            String[] split = cmd.split("\\.");
            if (split != null && split.length > 0) {
                uni = split[split.length - 1];
            }
        }
        return uni;
    }

    public static HttpRsp onResponse(byte[] httpRspByte, String uni) {
        HttpRsp rsp = null;
        try {
            if (httpRspByte == null) {
                rsp = null;
            } else {
                // Uses the inherited decode; any throwable, including a failed cast to HttpRsp,
                // leaves the result null.
                rsp = (HttpRsp) decode(httpRspByte, uni);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return rsp;
    }

    @Override
    public String uniKey() {
        return uniKey;
    }

    //返回要发送的请求内容cmd对应的消息体
    @Override
    public JceStruct getReq() {
        return req;
    }

    @Override
    public String getCmdString() {
        return cmd;
    }
}
