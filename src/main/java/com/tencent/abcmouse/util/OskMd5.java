package com.tencent.abcmouse.util;

/**
 * MD5 of a string, as 32 lowercase hex characters.
 */
public class OskMd5 {

    public static String md5(String text) {
        return MD5.md5FromString(text);
    }
}
