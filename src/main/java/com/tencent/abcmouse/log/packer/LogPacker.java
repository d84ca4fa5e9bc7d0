/*
 * Walks the log folder and every subfolder, collecting files whose modification time is within the
 * window. It then streams each one into a zip entry named by its path relative to that folder.
 */
package com.tencent.abcmouse.log.packer;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.log.file.DirectoryProvider;
import com.tencent.abcmouse.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the app's log files (DirectoryProvider's folder, with its subfolders) written in the
 * last hours into one zip. With no such file no zip is made.
 */
public class LogPacker {
    private static final String TAG = "LogPacker";
    /**
     * Holds no state; every pack call stands alone.
     */
    private static final LogPacker INSTANCE = new LogPacker();

    public static LogPacker getInstance() {
        return INSTANCE;
    }

    /** tempFolder is the work folder that holds zipFile; it is made when missing. */
    public void pack(int hours, File tempFolder, File zipFile) {
        File logDir = DirectoryProvider.getDirectory();
        List<File> files = new ArrayList<>();
        // The cutoff is now minus hours in milliseconds; 24 hours is 86,400,000 ms. The L suffix
        // keeps the product in long arithmetic.
        collect(logDir, System.currentTimeMillis() - hours * 3600000L, files);
        if (files.isEmpty()) {
            Logger.info(TAG, "no log of the last " + hours + " hours in " + logDir);
            return;
        }
        tempFolder.mkdirs();
        // The trailing separator makes the substring below a relative path such as
        // "Exception/a.log", so the zip keeps the folder layout.
        String root = logDir.getAbsolutePath() + File.separator;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(root.length())));
                try (InputStream in = new FileInputStream(file)) {
                    IOUtils.copyAllBytes(in, zip);
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            Logger.error(TAG, "pack failed: " + zipFile, e);
            // Removes a half-written zip after any read or write error.
            zipFile.delete();
        }
    }

    private static void collect(File dir, long since, List<File> files) {
        File[] children = dir.listFiles();
        // listFiles gives null when dir is not a readable folder, and then that branch is skipped.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, since, files);
            } else if (child.lastModified() >= since) {
                files.add(child);
            }
        }
    }
}
