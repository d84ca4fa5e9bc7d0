// Stand-in for the upload SDK's ITokenEncryptor: the host's encryption of the upload token.
package com.tencent.upload.uinterface.token;

public interface ITokenEncryptor {
    byte[] getTokenData(byte[] token);

    int getTokenEncTye();
}
