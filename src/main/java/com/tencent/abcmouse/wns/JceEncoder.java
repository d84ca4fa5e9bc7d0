/*
 * Converts JCE structs to and from byte arrays. Both directions set the server encoding to utf8.
 * The decoders return null instead of throwing when the buffer is empty or decoding fails.
 */
package com.tencent.abcmouse.wns;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public class JceEncoder {

    /**
     * Needs a public no-argument constructor for newInstance. A missing constructor, a null or
     * empty buffer, or a failed decode all return null.
     */
    public static <T extends JceStruct> T decodeWup(Class<T> clazz, byte[] buffer) {
        T jceStruct = null;
        try {
            if (null != buffer && 0 != buffer.length) {
                jceStruct = decodeWup(clazz.newInstance(), buffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jceStruct;
    }

    /**
     * Decodes into the struct passed in and returns that same instance. A null or empty buffer, or
     * any exception, returns null instead.
     */
    public static <T extends JceStruct> T decodeWup(T jceStruct, byte[] buffer) {
        T newStruct = null;
        try {
            if (null != buffer && 0 != buffer.length) {
                JceInputStream jis = new JceInputStream(buffer);
                jis.setServerEncoding("utf8");
                newStruct = jceStruct;
                newStruct.readFrom(jis);
            }
        } catch (Exception e) {
            e.printStackTrace();
            newStruct = null;
        }

        return newStruct;
    }

    /**
     * No exception handling here, so a failing writeTo propagates to the caller.
     */
    public static byte[] encodeWup(JceStruct jceStruct) {
        JceOutputStream jos = new JceOutputStream();
        jos.setServerEncoding("utf8");
        jceStruct.writeTo(jos);
        byte[] buffer = jos.toByteArray();
        return buffer;
    }

}
