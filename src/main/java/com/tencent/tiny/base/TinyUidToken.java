package com.tencent.tiny.base;

/**
 * The login a channel holds: uid, token type (0 third party, 1 QQ, 2 WeChat, 3 anonymous), QQ
 * sub-type, token, and the login request body that is sent again after each reopen.
 */
public class TinyUidToken {

    public static final int TOKEN_TYPE_ANONYMOUS = 3;

    public String uid;
    public int tokenType;
    public int subType;
    public byte[] token;
    public byte[] reqData;

    public TinyUidToken(String uid, int tokenType, int subType, byte[] token, byte[] reqData) {
        this.uid = uid;
        this.tokenType = tokenType;
        this.subType = subType;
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
        return "TinyUidToken{uid=" + uid + ", tokenType=" + tokenType + ", subType=" + subType + "}";
    }
}
