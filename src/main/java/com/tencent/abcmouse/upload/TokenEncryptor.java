/*
 * Implements the upload SDK's token encryptor. It always returns an empty token array and the
 * encryption type value 7.
 */
package com.tencent.abcmouse.upload;

import com.tencent.upload.uinterface.token.ITokenEncryptor;

public class TokenEncryptor implements ITokenEncryptor {
    @Override
    public byte[] getTokenData(byte[] bytes) {
        return new byte[0];
    }

    @Override
    public int getTokenEncTye() {
        return 7;
    }
}
