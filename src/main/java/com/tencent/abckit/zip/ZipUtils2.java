/*
 * Extracts every entry of a zip archive into a folder and reports success as a boolean.
 * unzipToFolder reads entries one by one from a ZipInputStream and resolves each one against the
 * canonical target folder. It uses isInsideFolder to drop any entry whose resolved path leaves
 * that folder, and closeQuietly releases the streams. Any IOException ends the whole extraction,
 * and files written before it stay on disk.
 */
package com.tencent.abckit.zip;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils2 {

    public static boolean unzipToFolder(String zipPath, String targetFolder) {
        boolean ret = true;
        ZipInputStream zis = null;
        try {
            Log.d("ZipUtils", "unZipToTargetFolderWithCallback zipFilePath = " + zipPath + " targetFolder = " + targetFolder);
            File zipFile = new File(zipPath);
            zis = new ZipInputStream(new FileInputStream(zipFile));
            // A null target means the archive is extracted into its own parent folder.
            if (targetFolder == null) {
                targetFolder = zipFile.getParentFile().getPath();
            }
            zipFile.getName();
            File targetFolderFile = new File(targetFolder);
            if (!targetFolderFile.exists()) {
                targetFolderFile.mkdir();
            }
            // Every entry is measured against this one canonical root, computed once before the
            // loop.
            String basePath = new File(targetFolder + File.separator).getCanonicalPath();
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String relName = entry.getName();
                // 兼容性和增加安全性，避免遍历外部目录
                if (relName.contains("../")) {
                    continue;
                }
                if (entry.isDirectory()) {
                    // Directory entry names end in a slash, so the last character is dropped:
                    // "a/b/" becomes "a/b".
                    String parseFolder = relName.substring(0, relName.length() - 1);
                    File dir = new File(targetFolder + File.separator + parseFolder);
                    if (isInsideFolder(basePath, dir)) {
                        dir.mkdirs();
                    }
                    continue;
                }
                File file = new File(targetFolder + File.separator + relName);
                // Entries whose canonical path falls outside the base folder are skipped without
                // failing the extraction.
                if (!isInsideFolder(basePath, file)) {
                    continue;
                }
                // an archive need not list the folders of its files
                file.getParentFile().mkdirs();
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[1024];
                    int readBytes;
                    // The stream returns -1 at the end of the current entry, not of the archive,
                    // so the outer loop can go on to the next entry.
                    while ((readBytes = zis.read(buffer)) != -1) {
                        fos.write(buffer, 0, readBytes);
                        fos.flush();
                    }
                    fos.close();
                } finally {
                    closeQuietly(fos);
                }
            }
        } catch (IOException e) {
            android.util.Log.e("ZipUtils", android.util.Log.getStackTraceString(e));
            ret = false;
        } finally {
            closeQuietly(zis);
        }

        return ret;
    }

    /**
     * Returns true when the file's canonical path is the base itself or lies beneath it. The
     * separator is appended before the prefix test so that a base of "/data/x" does not accept
     * "/data/xy/a".
     */
    private static boolean isInsideFolder(String basePath, File file) throws IOException {
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    public static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                // Flushable resources are flushed before they are closed, and any IOException from
                // either step is swallowed.
                if (c instanceof Flushable) {
                    ((Flushable) c).flush();
                }
                c.close();
            }
        } catch (IOException e) {
            // ignore it
        }
    }
}
