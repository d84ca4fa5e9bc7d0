/*
 * Reads and writes small whole text files as UTF-8, logging I/O errors and returning "" or nothing
 * instead of throwing.
 */
package com.tencent.reportsdk.utils;

import com.tencent.reportsdk.log.OEDReportLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 读写小文本文件（设备 ID 文件）
 */
public final class FileUtil {

    private static final String TAG = "FileUtil";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private FileUtil() {
    }

    public static boolean isFileExists(String path) {
        // False for a null path and for directories, since isFile holds only for a regular file.
        return path != null && new File(path).isFile();
    }

    /**
     * Returns the whole file as UTF-8 text, or "" when it cannot be read.
     */
    public static String getFileContent(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized once from file.length(), so bytes added after this point are not
            // read, and the int cast assumes a file under 2 GB.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            int n;
            // read may return fewer bytes than asked for, so this loops until the buffer is full
            // or the stream ends; read then counts what actually arrived if the file shrank.
            while (read < data.length && (n = in.read(data, read, data.length - read)) > 0) {
                read += n;
            }
            return new String(data, 0, read, UTF_8);
        } catch (IOException e) {
            OEDReportLog.e(TAG, "getFileContent %s", e.getMessage());
            return "";
        }
    }

    /**
     * Replaces the file's content with text; a failure is logged only.
     */
    public static void saveFile(String path, String text) {
        // FileOutputStream truncates an existing file, so the old content is replaced rather than
        // appended to.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(UTF_8));
        } catch (IOException e) {
            OEDReportLog.e(TAG, "saveFile %s", e.getMessage());
        }
    }
}
