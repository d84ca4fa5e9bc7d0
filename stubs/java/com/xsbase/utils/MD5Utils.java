// Replacement for the reader SDK's MD5Utils: the md5 of a string's UTF-8 bytes, as 32 lower-case
// hex digits.
package com.xsbase.utils;

import com.tencent.abcmouse.util.MD5;

import java.nio.charset.StandardCharsets;

public class MD5Utils {
    public static String getStrMD5(String text) {
        return MD5.getMessageDigest(text.getBytes(StandardCharsets.UTF_8));
    }
}
