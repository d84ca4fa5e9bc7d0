package com.tencent.abcmouse.util;

import com.tencent.abckit.download.FileUtils2;
import com.tencent.abcmouse.install.UpdateApk;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lowercase hex characters.
 */
public class MD5 {

    public static String getMessageDigest(byte[] bytes) {
        MessageDigest digest = newDigest();
        return digest == null ? "" : toHex(digest.digest(bytes));
    }

    /** The digest of text's bytes in the default charset. */
    public static String md5FromString(String text) {
        return FileUtils2.md5(text);
    }

    /** The digest of the file's content; "" when the file cannot be read. */
    public static String getMD5(File file) {
        return UpdateApk.getMd5(file);
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
