package com.tencent.abcmouse.wnshttp.webso;

import com.qq.jce.wup.UniAttribute;
import com.qq.taf.jce.JceStruct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * A request sent over the channel as WUP: one JCE map holding the request struct under uniKey()
 * (the last segment of the command, e.g. "webso" for "abcmouse.h5.webso"), with the command, the
 * request id, the refer and the uins beside it. The answer comes back as WUP holding the response
 * struct under the same key (decode).
 */
public abstract class QzoneExternalRequest {
    private static final String ENCODE = "UTF-8";

    /** Deflates the encoded WUP; a request whose reader takes it plain turns this off. */
    protected boolean needCompress = true;
    private String refer = "";
    private long hostUin;
    private long loginUserId;

    public abstract String uniKey();

    public abstract JceStruct getReq();

    public abstract String getCmdString();

    public void setRefer(String refer) {
        this.refer = refer == null ? "" : refer;
    }

    public void setHostUin(long hostUin) {
        this.hostUin = hostUin;
    }

    public void setLoginUserId(long loginUserId) {
        this.loginUserId = loginUserId;
    }

    public byte[] encode(String cmd, String reqId) {
        UniAttribute uni = new UniAttribute();
        uni.setEncodeName(ENCODE);
        uni.put(uniKey(), getReq());
        uni.put("cmd", cmd);
        uni.put("RequestId", reqId);
        uni.put("refer", refer);
        uni.put("hostUin", hostUin);
        uni.put("loginUserId", loginUserId);
        byte[] wup = uni.encode();
        if (!needCompress) {
            return wup;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(wup);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The struct under key in a WUP answer, or null when it can't be read. */
    public static JceStruct decode(byte[] data, String key) {
        return ProtocolUtils.decode(data, key);
    }
}
