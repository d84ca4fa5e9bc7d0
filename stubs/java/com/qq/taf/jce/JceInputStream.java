/*
 * Stand-in for the TAF JCE library's JceInputStream (not served): reads the fields that
 * JceOutputStream wrote (see there for the format). Fields are looked up by tag in rising order;
 * a missing optional field gives the caller's default. Lists come back as ArrayList, maps as
 * HashMap, structs as new instances of the class they were written from.
 */
package com.qq.taf.jce;

import static com.qq.taf.jce.JceOutputStream.*;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

public class JceInputStream {
    private final ByteBuffer buffer;
    private Charset charset = StandardCharsets.UTF_8;

    public JceInputStream(byte[] data) {
        buffer = ByteBuffer.wrap(data);
    }

    public void setServerEncoding(String encoding) {
        charset = Charset.forName(encoding);
    }

    /** The value under tag, or def when the field is absent and not required. */
    @SuppressWarnings("unchecked")
    public <T> T read(T def, int tag, boolean required) {
        int type = find(tag);
        if (type < 0) {
            if (required) {
                throw new IllegalStateException("JCE field " + tag + " is missing");
            }
            return def;
        }
        return (T) value(type);
    }

    /** Skips the fields before tag; -1 (nothing consumed) when the struct or data ends first. */
    private int find(int tag) {
        while (buffer.hasRemaining()) {
            int start = buffer.position();
            int fieldTag = buffer.get() & 0xff;
            byte type = buffer.get();
            if (type == STRUCT_END || fieldTag > tag) {
                buffer.position(start);
                return -1;
            }
            if (fieldTag == tag) {
                return type;
            }
            value(type);
        }
        return -1;
    }

    private Object item() {
        buffer.get();
        return value(buffer.get());
    }

    private Object value(int type) {
        switch (type) {
            case NULL:
                return null;
            case INT:
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case STRING:
                return new String(bytes(), charset);
            case BYTES:
                return bytes();
            case LIST: {
                int size = buffer.getInt();
                ArrayList<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(item());
                }
                return list;
            }
            case MAP: {
                int size = buffer.getInt();
                HashMap<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    Object key = item();
                    map.put(key, item());
                }
                return map;
            }
            case STRUCT:
                return struct(new String(bytes(), StandardCharsets.UTF_8));
            default:
                throw new IllegalStateException("bad JCE type " + type);
        }
    }

    private JceStruct struct(String className) {
        JceStruct struct;
        try {
            struct = (JceStruct) Class.forName(className, true, JceInputStream.class.getClassLoader()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no JCE struct " + className, e);
        }
        struct.readFrom(this);
        // Fields this struct did not read are skipped up to its end mark.
        while (true) {
            buffer.get();
            byte type = buffer.get();
            if (type == STRUCT_END) {
                return struct;
            }
            value(type);
        }
    }

    private byte[] bytes() {
        byte[] value = new byte[buffer.getInt()];
        buffer.get(value);
        return value;
    }
}
