/*
 * Static helpers for file hashing and checking, recursive copy and delete, zip extraction, string
 * joining and building small JSON result strings. The two copy entry points, copyFiles and
 * copyDirectory, both hand each child to copyEntry, which recurses through directories and calls
 * copyFile for regular files. copyDirectory first empties the destination with deleteRecursively
 * and then copies with cover type 2, while copyFiles merges into a directory that must already
 * exist. The JSON builders log failures through Logger and return an empty string, and the
 * Throwable variant formats its input with stackTraceToString. No state is shared between calls.
 */
package com.tencent.tinyfix.util;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * This class provides static functions for common file operations.
 */
public class FileUtil2 {

    /**
     * Compute MD5 digest for a file.
     */
    public static String fileMd5(File file) throws Exception {
        // Only NoSuchAlgorithmException and IOException are turned into an empty result. A missing
        // file throws FileNotFoundException, which is an IOException, so it also yields "". Any
        // other exception propagates to the caller.
        try {
            int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int len;
            FileInputStream input = null;
            input = new FileInputStream(file);
            // The inner finally closes the stream even when a read fails, and the outer catch then
            // turns that failure into "".
            try {
                while ((len = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                input.close();
            }

            byte[] bytes = digest.digest();
            // Signum 1 makes the 16 digest bytes an unsigned number, but toString(16) drops
            // leading zeros. A digest starting with byte 0x0a prints as 31 hex digits, so the loop
            // below prepends one "0" to reach 32.
            String md5 = new BigInteger(1, bytes).toString(16);
            if (md5.length() < 32) {
                int padding = 32 - md5.length();
                for (int i = 0; i < padding; i++) {
                    md5 = "0" + md5;
                }
            }

            return md5;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns false for a null or missing file or an empty expected value. The match is an exact,
     * case-sensitive equals against fileMd5's lowercase 32-digit hex, so an uppercase expected
     * value fails. If hashing fails, fileMd5 returns "", which cannot equal a non-empty expected
     * value.
     */
    public static boolean verifyMd5(File file, String expectedMd5) {

        if (file == null || !file.exists() || TextUtils.isEmpty(expectedMd5)) {
            return false;
        }

        try {
            String fileMd5 = fileMd5(file);
            return fileMd5.equals(expectedMd5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Both directories must already exist, or the call silently does nothing. Each child of
     * oldFile is merged into newFile. A coverType of 2 replaces files that already exist; any
     * other value keeps them.
     */
    public static void copyFiles(File oldFile, File newFile, int coverType) throws Exception {

        if (oldFile == null || newFile == null || !oldFile.exists() || !newFile.exists() || !oldFile.isDirectory() || !newFile.isDirectory()) {
            return;
        }

        String newDirPath = newFile.getAbsolutePath();
        File[] files = oldFile.listFiles();
        for (File file : files) {
            copyEntry(file, newDirPath, coverType);
        }
    }

    /**
     * The destination path is newDirPath plus the entry's name. A directory's children are copied
     * first, and copyFile creates their parent folders. The directory itself is made afterwards,
     * so an empty source directory still gets a destination directory.
     */
    private static void copyEntry(File file, String newDirPath, int coverType) throws Exception {

        String newPath = newDirPath + File.separator + file.getName();
        if (file.isDirectory()) {

            File[] children = file.listFiles();
            for (File child : children) {
                copyEntry(child, newPath, coverType);
            }

            File newDir = new File(newPath);
            if (!newDir.exists()) {
                newDir.mkdirs();
            }
        } else if (file.isFile()) {

            File dstFile = new File(newPath);
            if (dstFile.exists()) {
                // cover type 2 overwrites existing files, other types keep them
                if (coverType == 2) {
                    dstFile.delete();
                    copyFile(file, dstFile);
                }
            } else {
                copyFile(file, dstFile);
            }
        }
    }

    /**
     * Creates the parent folders and the output file if needed, then moves the whole input with
     * transferTo from position 0 for its full size. The output stream is opened without append, so
     * earlier content is replaced. The nested finally blocks close the input channel before the
     * output channel.
     */
    private static void copyFile(File inputFile, File outputFile) throws Exception {

        if (inputFile == null || outputFile == null) {
            return;
        }

        File parentFile = outputFile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        if (!outputFile.exists()) {
            outputFile.createNewFile();
        }

        FileChannel outChannel = new FileOutputStream(outputFile).getChannel();
        try {
            FileChannel inChannel = new FileInputStream(inputFile).getChannel();
            try {
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                inChannel.close();
            }
        } finally {
            outChannel.close();
        }
    }

    /**
     * Replaces destDir entirely: it is deleted, recreated and filled with every child of srcDir
     * using cover type 2. Unlike copyFiles, the destination does not need to exist beforehand.
     */
    public static void copyDirectory(File srcDir, File destDir) throws Exception {

        if (srcDir == null || destDir == null || !srcDir.exists() || !srcDir.isDirectory()) {
            return;
        }

        if (destDir.exists()) {

            deleteRecursively(destDir);
        }

        // If the deletion left something behind, exists() is still true and mkdirs is skipped, so
        // the copy merges into whatever remains.
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        File[] files = srcDir.listFiles();
        String parentPath = destDir.getAbsolutePath();

        for (File file : files) {
            copyEntry(file, parentPath, 2);
        }
    }

    /**
     * Deletes everything inside parentDir but keeps the directory itself.
     */
    public static void clearChildren(File parentDir) {

        if (parentDir == null || !parentDir.exists() || !parentDir.isDirectory()) {
            return;
        }

        File[] files = parentDir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }

    }

    /**
     * Works depth-first, deleting children before their directory, because File.delete fails on a
     * non-empty directory. The results of delete are ignored, so failures stay silent. The
     * argument must not be null.
     */
    public static void deleteRecursively(File file) {

        if (!file.isDirectory()) {
            file.delete();
        } else {

            File[] children = file.listFiles();
            if (children != null && children.length > 0) {
                for (File child : children) {

                    deleteRecursively(child);
                }
            }
            file.delete();
        }
    }

    /**
     * Returns "" for a null or empty collection. The index is compared with size - 1 so the
     * separator goes only between items: [a, b, c] with "," gives "a,b,c". A null item is appended
     * as the text "null".
     */
    public static String join(Collection<String> collection, String separator) {

        if (collection == null || collection.size() == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        int index = 0;
        int count = collection.size();
        for (String item : collection) {

            builder.append(item);
            if (index < count - 1) {
                builder.append(separator);
            }

            index++;
        }

        return builder.toString();
    }

    /**
     * Only a file whose name ends in ".zip" (case-sensitive) is extracted; anything else returns
     * null. On success it returns a File for targetDir, and on any exception it returns null,
     * while entries already written stay on disk.
     */
    public static File unzip(File targetDir, File zipFile) {

        File extractDir = null;
        ZipInputStream zis = null;
        if (zipFile != null && zipFile.exists() && zipFile.getName().endsWith(".zip")) {

            try {
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }

                String extractPath = targetDir.getAbsolutePath() + "/";

                extractDir = new File(extractPath);
                // Each entry path is canonicalized and must start with this prefix, or the entry
                // is skipped; this drops names like "../x". The trailing separator stops a sibling
                // such as "/data/out2" from matching the base "/data/out".
                String basePath = extractDir.getCanonicalPath() + File.separator;

                zis = new ZipInputStream(new FileInputStream(zipFile));
                ZipEntry entry = null;

                while ((entry = zis.getNextEntry()) != null) {
                    // skip entries that would be written outside the target directory
                    if (!new File(extractPath + entry.getName()).getCanonicalPath().startsWith(basePath)) {
                        continue;
                    }

                    if (entry.isDirectory()) {

                        File dir = new File(extractPath + entry.getName());
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        continue;
                    }

                    String targetPath = extractPath + entry.getName();

                    File targetFile = new File(targetPath);

                    // Parent folders are created here because an archive may list a file before,
                    // or without, its directory entry.
                    File parentFile = targetFile.getParentFile();

                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }

                    if (!targetFile.exists()) {
                        targetFile.createNewFile();
                    }

                    FileOutputStream out = new FileOutputStream(targetFile);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(out);
                    try {
                        byte[] buff = new byte[2048];
                        int count;
                        // A read of -1 marks the end of the current entry, not of the archive.
                        // Only the output streams are closed afterwards, so zis stays open for
                        // getNextEntry.
                        while ((count = zis.read(buff, 0, buff.length)) != -1) {
                            bufferedOutputStream.write(buff, 0, count);
                        }
                    } finally {
                        bufferedOutputStream.close();
                        out.close();
                    }
                }

                zis.close();

            } catch (Exception e) {
                e.printStackTrace();
                // Returning null tells the caller not to trust a partly extracted directory.
                extractDir = null;
            } finally {
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        return extractDir;
    }

    /**
     * Replaces every '.' with '_', so "1.2.3" becomes "1_2_3". Null or empty input gives "".
     */
    public static String toSafeName(String source) {

        if (TextUtils.isEmpty(source)) {
            return "";
        }

        return source.replace(".", "_");
    }

    /**
     * updateResult is stored as the string "true" or "false", not a JSON boolean, for example
     * {"updateResult":"true","msg":"ok"}. On failure the error is logged and "" is returned.
     */
    public static String buildResultJson(boolean updateSuccess, String msg) {

        String json = "";
        JSONObject root;
        try {
            root = new JSONObject();
            root.put("updateResult", String.valueOf(updateSuccess));
            root.put("msg", msg);
            json = root.toString();

        } catch (Exception e) {
            Logger.error("Tool", e.getMessage());
        }

        return json;
    }

    /**
     * The stack trace is cut to its first 2000 characters. A null throwable, or one with an
     * UnknownHostException in its cause chain, gives an empty msg.
     */
    public static String buildResultJson(boolean updateSuccess, Throwable msg) {

        String json = "";
        JSONObject root;
        try {

            String error = stackTraceToString(msg);
            if (error.length() > 2000) {
                error = error.substring(0, 2000);
            }

            root = new JSONObject();
            root.put("updateResult", String.valueOf(updateSuccess));
            root.put("msg", error);
            json = root.toString();

        } catch (Exception e) {
            Logger.error("Tool", e.getMessage());
        }

        return json;
    }

    /**
     * Stores msg under "exception", cut to 2000 characters. A null msg throws on length(), which
     * the catch logs before returning "".
     */
    public static String buildExceptionJson(String msg) {

        String json = "";
        JSONObject root = null;
        try {

            String error = msg;
            if (error.length() > 2000) {
                error = error.substring(0, 2000);
            }

            root = new JSONObject();
            root.put("exception", error);
            json = root.toString();

        } catch (Exception e) {
            Logger.error("Tool", e.getMessage());
        }

        return json;
    }

    /**
     * Walks the getCause chain before formatting. If printing the trace throws, the fallback is
     * the throwable's own message, or "".
     */
    public static String stackTraceToString(Throwable e) {
        if (e == null) {
            return "";
        }
        try {
            // an UnknownHostException anywhere in the cause chain yields an empty trace
            Throwable parent = e;
            while (null != parent) {
                if (parent instanceof UnknownHostException) {
                    return "";
                }
                parent = parent.getCause();
            }
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            e.printStackTrace(pw);
            pw.flush();
            return errors.toString();
        } catch (Exception e2) {
            return TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage();
        }
    }
}
