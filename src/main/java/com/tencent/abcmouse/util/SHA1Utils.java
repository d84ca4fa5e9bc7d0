package com.tencent.abcmouse.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests as 40 lowercase hex characters.
 */
public class SHA1Utils {

    /** The digest of text's UTF-8 bytes. */
    public static String getSHA1FromString(String text) throws NoSuchAlgorithmException {
        return MD5.toHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
