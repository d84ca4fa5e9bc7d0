/*
 * Logs to files under the configured directory and packs chosen log files into a zip for upload.
 * Each instance starts its own HandlerThread, and the three upload methods post their jobs to it,
 * so archiving and upload run off the caller's thread, one job at a time in posting order. Each
 * job first checks its arguments, the upload names and the INTERNET permission, then merges a time
 * range from CommonUtil into params.headers, builds the archive with LogFiles and hands it to
 * UploadManager. A failed check ends the job silently, and an exception is sent to CompositeLogger
 * and TinylogSdk.logThrowable.
 */
package com.tencent.tinylogsdk.file;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.tinylogsdk.CompositeLogger;
import com.tencent.tinylogsdk.TinylogSdk;
import com.tencent.tinylogsdk.config.SdkState;
import com.tencent.tinylogsdk.upload.UploadManager;
import com.tencent.tinylogsdk.log.BaseLogger;
import com.tencent.tinylogsdk.util.CommonUtil;
import com.tencent.tinylogsdk.util.LogFiles;
import com.tencent.tinylogsdk.util.PermissionUtils;

import java.io.File;

public class FileLogger extends BaseLogger {

    /**
     * Upload jobs read logDir from this config.
     */
    private FileLogConfig fileConfig;

    private UploadManager uploader;
    private HandlerThread thread;
    private Handler handler;

    /**
     * Delegates to getFileConfig, so it reads BaseLogger's config field rather than fileConfig.
     */
    @Override
    public FileLogConfig getConfig() {
        return getFileConfig();
    }

    /**
     * The no-argument form builds its own default config for fileConfig only, while BaseLogger is
     * built with its no-argument constructor.
     */
    public FileLogger() {
        this.fileConfig = new FileLogConfig.FileLogConfigBuilder().setCompress(true).setConsoleOutput(true).create();
        uploader = new UploadManager();
        startThread();
    }

    public FileLogger(FileLogConfig config) {
        super(config);

        this.fileConfig = config;
        uploader = new UploadManager();
        startThread();
    }

    public FileLogger(String tag, FileLogConfig config) {
        this(config);
        // tag is set only after the config constructor has already started the upload thread.
        this.tag = tag;
    }

    private void startThread() {
        thread = new HandlerThread("filelogger");
        thread.start();
        // getLooper waits until the new thread has prepared its looper, so the Handler can be
        // bound right after start().
        handler = new Handler(thread.getLooper());
    }

    public FileLogConfig getFileConfig() {
        return (FileLogConfig) config;
    }

    /**
     * Synchronized on the logger, so concurrent callers create log files one at a time.
     */
    public synchronized File getLogFile(int levelFlags, String date) {
        return LogFiles.createFile(fileConfig.logDir, levelFlags, date);
    }

    public void uploadByTimeRange(final long start, final long end, final UploadManager.UploadParams params, final File fallbackFile) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (canUploadRange(start, end, params)) {
                        // The archive goes into the log directory, e.g.
                        // "/logs/1700000000000-tinylog.zip".
                        File file = LogFiles.createFileInRange(fileConfig.logDir, start, end, fileConfig.logDir + File.separator + System.currentTimeMillis() + "-tinylog.zip", fallbackFile);

                        uploader.uploadLog(file, params);
                    }
                } catch (Exception e) {
                    // The error is logged twice, and nothing in this catch notifies the caller.
                    CompositeLogger.errorWithThrowable("FileLogger", "upload failed", e);
                    TinylogSdk.logThrowable(4, e);
                }
            }
        });
    }

    private boolean canUploadRange(long start, long end, UploadManager.UploadParams params) {
        // Rejects negative bounds and empty or reversed ranges, e.g. start 1000 with end 1000
        // fails, and start 1000 with end 2000 passes.
        if (start < 0 || end < 0 || start >= end) {
            return false;
        }
        // fileName and remoteName must both be non-empty.
        if (params == null || TextUtils.isEmpty(params.fileName) || TextUtils.isEmpty(params.remoteName)) {
            return false;
        }
        // Without the INTERNET permission, the job stops after a logcat note.
        if (!PermissionUtils.hasInternetPermission()) {
            Log.i(SdkState.logTag, "no internet permission");
            return false;
        }
        // Runs only after every check passes, so a rejected request leaves params.headers
        // untouched.
        CommonUtil.mergeMaps(params.headers, CommonUtil.timeRange(start, end));
        return true;
    }

    public void uploadByDate(final String key, final UploadManager.UploadParams params, final File fallbackFile) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (canUploadNamed(key, params)) {
                        // The archive is named like the one for the range upload: under logDir,
                        // with a millisecond timestamp prefix.
                        File file = LogFiles.createFileForDate(fileConfig.logDir, key, fileConfig.logDir + File.separator + System.currentTimeMillis() + "-tinylog.zip", fallbackFile);

                        uploader.uploadLog(file, params);
                    }
                } catch (Exception e) {
                    CompositeLogger.errorWithThrowable("FileLogger", "upload failed", e);
                    TinylogSdk.logThrowable(4, e);
                }
            }
        });
    }

    private boolean canUploadNamed(final String key, final UploadManager.UploadParams params) {
        // Only a null or empty key is rejected here; its format is left to LogFiles and
        // CommonUtil.dayRange.
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        if (params == null || TextUtils.isEmpty(params.fileName) || TextUtils.isEmpty(params.remoteName)) {
            return false;
        }
        if (!PermissionUtils.hasInternetPermission()) {
            Log.i(SdkState.logTag, "no internet permission");
            return false;
        }
        // Adds the range for the date key, where the range upload adds start to end.
        CommonUtil.mergeMaps(params.headers, CommonUtil.dayRange(key));
        return true;
    }

    public void uploadByHour(final int hours, final UploadManager.UploadParams params, final File fallbackFile) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (canUploadRecent(hours, params)) {
                        // Unlike the other two jobs, file selection here takes only an hour count.
                        File file = LogFiles.createFileWithDir(fileConfig.logDir, hours, fileConfig.logDir + File.separator + System.currentTimeMillis() + "-tinylog.zip", fallbackFile);

                        uploader.uploadLog(file, params);
                    }
                } catch (Exception e) {
                    CompositeLogger.errorWithThrowable("FileLogger", "upload failed", e);
                    TinylogSdk.logThrowable(4, e);
                }
            }
        });
    }

    private boolean canUploadRecent(final int hours, final UploadManager.UploadParams params) {
        // Zero or negative counts are rejected, e.g. 0 ends the job and 1 passes.
        if (hours <= 0) {
            return false;
        }
        if (params == null || TextUtils.isEmpty(params.fileName) || TextUtils.isEmpty(params.remoteName)) {
            return false;
        }
        if (!PermissionUtils.hasInternetPermission()) {
            Log.i(SdkState.logTag, "no internet permission");
            return false;
        }
        // Adds the range that CommonUtil.hoursAgoRange gives for this hour count.
        CommonUtil.mergeMaps(params.headers, CommonUtil.hoursAgoRange(hours));
        return true;
    }
}
