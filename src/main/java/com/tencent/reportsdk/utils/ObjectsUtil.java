/*
 * Null-tolerant equality and varargs hashing for systems without java.util.Objects.
 */
package com.tencent.reportsdk.utils;

import java.util.Arrays;

/**
 * java.util.Objects 的 equals / hash，供低版本系统使用
 */
public final class ObjectsUtil {

    private ObjectsUtil() {
    }

    public static boolean equals(Object a, Object b) {
        // Two nulls are equal; a null a is never equal to a non-null b.
        return a == b || (a != null && a.equals(b));
    }

    public static int hashCode(Object... values) {
        return Arrays.hashCode(values);
    }
}
