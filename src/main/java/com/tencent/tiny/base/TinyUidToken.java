package com.tencent.tiny.base;

/**
 * The login in use: uid, token type (0 third party, 1 QQ, 2 WeChat, 3 anonymous), token and the
 * login request body that is sent again after a reopen.
 */
public class TinyUidToken {

    public static final int TOKEN_TYPE_ANONYMOUS = 3;

    public String uid;
    public int tokenType;
    public int qqSubType;
    public byte[] token;
    public byte[] reqData;

    public TinyUidToken(String uid, int tokenType, int qqSubType, byte[] token, byte[] reqData) {
        this.uid = uid;
        this.tokenType = tokenType;
        this.qqSubType = qqSubType;
        this.token = token;
        this.reqData = reqData;
    }

    public TinyUidToken(String uid, int tokenType, byte[] token, byte[] reqData) {
        this(uid, tokenType, 0, token, reqData);
    }

    public boolean isAnonymous() {
        return tokenType == TOKEN_TYPE_ANONYMOUS;
    }

    @Override
    public String toString() {
        return "uid=" + uid + ",tokenType=" + tokenType + ",qqSubType=" + qqSubType;
    }
}
