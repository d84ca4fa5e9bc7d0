/*
 * Stand-in for the TAF JCE library's JceOutputStream (not served). The format is this project's
 * own, read back by JceInputStream: each field is a tag byte, a type byte and its value (ints and
 * lengths big-endian). A struct carries its class name, its fields and an end mark, so that a
 * reader can rebuild it; a list or map carries its size and then its items.
 */
package com.qq.taf.jce;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

public class JceOutputStream {
    static final byte NULL = 0;
    static final byte INT = 1;
    static final byte LONG = 2;
    static final byte STRING = 3;
    static final byte BYTES = 4;
    static final byte LIST = 5;
    static final byte MAP = 6;
    static final byte STRUCT = 7;
    static final byte STRUCT_END = 8;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private Charset charset = StandardCharsets.UTF_8;

    public void setServerEncoding(String encoding) {
        charset = Charset.forName(encoding);
    }

    /** A null value is left out; a reader then gets its default. */
    public void write(Object value, int tag) {
        if (value != null) {
            writeValue(value, tag);
        }
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    private void writeValue(Object value, int tag) {
        try {
            if (value == null) {
                head(tag, NULL);
            } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                head(tag, INT);
                out.writeInt(((Number) value).intValue());
            } else if (value instanceof Long) {
                head(tag, LONG);
                out.writeLong((Long) value);
            } else if (value instanceof String) {
                head(tag, STRING);
                writeBytes(((String) value).getBytes(charset));
            } else if (value instanceof byte[]) {
                head(tag, BYTES);
                writeBytes((byte[]) value);
            } else if (value instanceof Collection) {
                head(tag, LIST);
                out.writeInt(((Collection<?>) value).size());
                for (Object item : (Collection<?>) value) {
                    writeValue(item, 0);
                }
            } else if (value instanceof Map) {
                head(tag, MAP);
                out.writeInt(((Map<?, ?>) value).size());
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    writeValue(entry.getKey(), 0);
                    writeValue(entry.getValue(), 1);
                }
            } else if (value instanceof JceStruct) {
                head(tag, STRUCT);
                writeBytes(value.getClass().getName().getBytes(StandardCharsets.UTF_8));
                ((JceStruct) value).writeTo(this);
                head(0, STRUCT_END);
            } else {
                throw new IllegalArgumentException("no JCE type for " + value.getClass().getName());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void head(int tag, byte type) throws IOException {
        out.writeByte(tag);
        out.writeByte(type);
    }

    private void writeBytes(byte[] value) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }
}
