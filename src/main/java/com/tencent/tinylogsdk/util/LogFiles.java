/*
 * Packs log data for a time window through JniInterface and wraps the returned path in a File, or
 * returns null when packing yields no path. A window is either the last N hours ending now, a
 * date's local midnight up to now, or an explicit start and end. A zip file, when given, is passed
 * on as its absolute path.
 */
package com.tencent.tinylogsdk.util;

import android.text.TextUtils;

import java.io.File;

public class LogFiles {
    private static File toFile(String path) {
        File file = null;
        if (!TextUtils.isEmpty(path)) {
            try {
                file = new File(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Uses the single-log pack without an archive name.
     */
    public static File createFile(String logName, int hours, String outDirPath) {
        File file = null;
        long endTime = System.currentTimeMillis();
        String fileName = JniInterface.pack(logName, CommonUtil.hoursAgoMillis(hours, endTime), endTime, outDirPath, null);
        if(!TextUtils.isEmpty(fileName)) {
            file = new File(fileName);
        }

        return file;
    }

    public static File createFileForDate(String logName, String date, String outDirPath, File zipFile) {
        File file = null;
        long endTime = System.currentTimeMillis();
        // The window starts at the date's local midnight but ends at the current time, not at the
        // end of that day; an unparsable date starts it at 0.
        String fileName = JniInterface.packAll(logName, CommonUtil.parseDate(date), endTime, outDirPath, zipFile != null ? zipFile.getAbsolutePath() : null);
        if(!TextUtils.isEmpty(fileName)) {
            file = new File(fileName);
        }

        return file;
    }

    public static File createFileInRange(String logName, long startMs, long endMs, String outDirPath, File zipFile) {
        return toFile(JniInterface.packAll(logName, startMs, endMs, outDirPath, zipFile != null ? zipFile.getAbsolutePath() : null));
    }

    public static File createFileWithDir(String logName, int hours, String outDirPath, File zipFile) {
        long endTime = System.currentTimeMillis();
        return toFile(JniInterface.packAll(logName, CommonUtil.hoursAgoMillis(hours, endTime), endTime, outDirPath, zipFile != null ? zipFile.getAbsolutePath() : null));
    }
}
