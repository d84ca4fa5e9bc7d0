/*
 * Decodes a UTF-8 UniAttribute packet and returns the value stored under one key, either as a
 * String or as a JceStruct; any decode or cast failure is swallowed and a default is returned.
 */
package com.tencent.abcmouse.wnshttp.webso;

import com.qq.jce.wup.UniAttribute;
import com.qq.taf.jce.JceStruct;

public class ProtocolUtils {

    public static String decodeString(byte[] data, String key) {
        String value = "";
        try {
            UniAttribute uni = new UniAttribute();
            uni.setEncodeName("utf-8");
            uni.decode(data);
            value = (String) uni.get(key);
            return value;

        } catch (Exception e) {
            // Reached on a decode error or when the value is not a String, so callers get an empty
            // string instead of an exception.
            return value;
        }
    }

    public static JceStruct decode(byte[] data, String key) {
        JceStruct object = null;
        try {
            UniAttribute uni = new UniAttribute();
            uni.setEncodeName("utf-8");
            uni.decode(data);
            object = (JceStruct) uni.get(key);
            return object;

        } catch (Exception e) {
            return object;
        }
    }

}
