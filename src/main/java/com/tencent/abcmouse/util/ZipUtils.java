package com.tencent.abcmouse.util;

import com.tencent.abckit.zip.ZipUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives of a folder or a single file.
 */
public class ZipUtils {

    /**
     * Packs srcPath into a new archive at zipPath: a folder's content with paths relative to the
     * folder (empty folders kept), or a single file under its own name.
     */
    public static void zipFolder(String srcPath, String zipPath) throws Exception {
        File src = new File(srcPath);
        if (!src.exists()) {
            throw new IOException("nothing to zip at " + srcPath);
        }
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            if (src.isDirectory()) {
                addChildren(out, src, "");
            } else {
                addFile(out, src, src.getName());
            }
        } finally {
            IOUtils.safeClose(out);
        }
    }

    /** Unpacks zipPath into folder; entries that would land outside it are skipped. */
    public static void unZipFolder(String zipPath, String folder) throws IOException {
        if (!ZipUtils2.unzipToFolder(zipPath, folder)) {
            throw new IOException("unzip failed: " + zipPath + " to " + folder);
        }
    }

    private static void addChildren(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                addChildren(out, child, name + "/");
            } else {
                addFile(out, child, name);
            }
        }
    }

    private static void addFile(ZipOutputStream out, File file, String name) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            out.putNextEntry(new ZipEntry(name));
            IOUtils.copyAllBytes(in, out);
            out.closeEntry();
        } finally {
            IOUtils.safeClose(in);
        }
    }
}
