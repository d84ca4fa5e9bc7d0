/*
 * Converts arbitrary objects to strings or longs without throwing. Any exception during conversion
 * is swallowed, and the fallback ("" or the given default) is returned.
 */
package com.tencent.abcmouse.abclibraries.abccrop.util;

public class ValueConverter {
    //  任何对象转换为字符串
    public static String toStringSafe(Object obj) {
        String result = "";
        try {
            // A null argument throws inside the try and therefore yields the empty string.
            result = obj.toString();
        } catch (Exception e) {
        }
        return result;
    }

    public static long toLongSafe(Object obj, long defaultValue) {
        long result = defaultValue;
        try {
            if (obj != null) {
                String text = obj.toString().trim();

                // Fractions are cut at the last dot, not rounded: "12.9" becomes 12 and "-3.5"
                // becomes -3. "1.2.3" leaves "1.2", which fails to parse and returns the default.
                if (text.contains(".")) {
                    result = Long.valueOf(text.substring(0, text.lastIndexOf("."))).longValue();
                }

                else {
                    result = Long.valueOf(text).longValue();
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static long toLongOrZero(Object obj) {
        return ValueConverter.toLongSafe(obj, 0);
    }

}
