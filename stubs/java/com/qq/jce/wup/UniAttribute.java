/*
 * Stand-in for the WUP library's UniAttribute (not served): named values (JCE structs, strings,
 * numbers, byte arrays, lists, maps), encoded as one JCE map with this project's JceOutputStream.
 */
package com.qq.jce.wup;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;

import java.util.HashMap;

public class UniAttribute {
    private HashMap<String, Object> values = new HashMap<>();
    private String encodeName = "UTF-8";

    public void setEncodeName(String encodeName) {
        this.encodeName = encodeName;
    }

    public <T> void put(String name, T value) {
        if (name == null || value == null) {
            throw new IllegalArgumentException("UniAttribute put: name and value must not be null");
        }
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public boolean containsKey(String name) {
        return values.containsKey(name);
    }

    public byte[] encode() {
        JceOutputStream os = new JceOutputStream();
        os.setServerEncoding(encodeName);
        os.write(values, 0);
        return os.toByteArray();
    }

    /** Replaces the values with those of the buffer. */
    public void decode(byte[] buffer) {
        JceInputStream is = new JceInputStream(buffer);
        is.setServerEncoding(encodeName);
        values = is.read(new HashMap<String, Object>(), 0, true);
    }
}
