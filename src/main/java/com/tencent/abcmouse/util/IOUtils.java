package com.tencent.abcmouse.util;

import com.tencent.abckit.zip.ZipUtils2;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Whole-stream reads, writes and copies. The AndClose methods close their stream whether or not
 * the work succeeds.
 */
public class IOUtils {
    private static final int BUFFER_SIZE = 8192;

    public static byte[] readAllBytesAndClose(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyAllBytes(in, out);
            return out.toByteArray();
        } finally {
            safeClose(in);
        }
    }

    public static String readAllCharsAndClose(Reader in) throws IOException {
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        } finally {
            safeClose(in);
        }
    }

    public static void writeAllCharsAndClose(Writer out, CharSequence text) throws IOException {
        try {
            out.append(text);
        } finally {
            safeClose(out);
        }
    }

    /** Copies until the end of in; neither stream is closed. Returns the number of bytes copied. */
    public static long copyAllBytes(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            total += count;
        }
        return total;
    }

    /** Flushes and closes; a null stream and any IOException are ignored. */
    public static void safeClose(Closeable closeable) {
        ZipUtils2.closeQuietly(closeable);
    }
}
