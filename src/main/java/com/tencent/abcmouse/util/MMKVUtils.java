package com.tencent.abcmouse.util;

import com.tencent.mmkv.MMKV;

/**
 * Strings kept in MMKV's default store (MMKV.initialize runs at the app's start).
 */
public class MMKVUtils {

    public static boolean encodeString(String key, String value) {
        return MMKV.defaultMMKV().encode(key, value);
    }

    /** Null when nothing is stored under key. */
    public static String decodeString(String key) {
        return MMKV.defaultMMKV().decodeString(key);
    }
}
