/*
 * Adds and strips a length-prefixed frame: a 4-byte big-endian int holding the total size, prefix
 * included, then the body. makeWupBuff builds such a frame and getWupBuff takes the body back out
 * of it.
 */
package com.tencent.abcmouse.wnshttp.webso;

import com.tencent.abcmouse.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class WupUtil {

    public static byte[] getWupBuff(byte[] buff) {

        byte[] body = null;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buff);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            // The packet length prefix includes its own 4 bytes
            int iPacketLen = dataInputStream.readInt();
            // A prefix below 4 would give a negative body size, and one above the buffer length
            // claims bytes that do not exist; a 10-byte buffer accepts prefixes 4 to 10.
            if (iPacketLen < 4 || iPacketLen > buff.length) {
                Logger.warn("WupUtil", "invalid packet length: " + iPacketLen + ", buffer length: " + buff.length);
                return null;
            }
            // Bytes past the declared length are ignored; a buffer shorter than 4 bytes makes
            // readInt throw, which is caught, and null is returned.
            body = new byte[iPacketLen - 4];
            int readCount = dataInputStream.read(body);
            if (-1 == readCount){
                Logger.warn("WupUtil", "no byte is available because the stream is at end of file");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                byteArrayInputStream.close();
                dataInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return body;

    }

    public static byte[] makeWupBuff(byte[] body) {
        byte[] buff = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(body.length + 4);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // A 6-byte body gives prefix 10 and a 10-byte frame; a null body throws on body.length
            // before the try block.
            int iPacketLen = body.length + 4;
            dataOutputStream.writeInt(iPacketLen);
            dataOutputStream.write(body);
            buff = byteArrayOutputStream.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                byteArrayOutputStream.close();
                dataOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return buff;
    }
}
