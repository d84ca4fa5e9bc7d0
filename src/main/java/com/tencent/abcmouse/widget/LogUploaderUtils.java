/*
 * Packs the app's log folders into zip files and uploads them through CosUploader or the tinylog
 * uploader, or hands a chosen log file to a share window. The uploadLog overloads pick a path from
 * the WNS config flag "logUplod". A value of 1 uses tinylog. Any other value starts an AsyncTask
 * that zips a folder on a background thread, runs replaceName to rename the logs and add launch
 * logs, and then calls uploadLogFile. uploadOfflineLog waits for native init, asks the server with
 * "get" and, if it returns hours above zero, sends "delete" and uploads that many recent hours.
 * Two static fields are shared: sAiseeLogZip, written while logs are renamed, and sIsHasRequest,
 * which stops further offline-log requests once set.
 */
package com.tencent.abcmouse.widget;

import NS_ABCMOUSE_PROTOCOL.JsonReq;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.cosupload.CosUploader;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.log.packer.LogPacker;
import com.tencent.abcmouse.report.DcReport;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.DeviceUtils;
import com.tencent.abcmouse.util.FileShareUtils;
import com.tencent.abcmouse.util.FileUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.ZipUtils;
import com.tencent.abcmouse.widget.bundle.CallbackBundle;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;
import com.tencent.abcmouse.wns.WnsSetting;
import com.tencent.tinylogsdk.TinylogSdk;
import com.tencent.tinylogsdk.file.FileLogger;
import com.tencent.tinylogsdk.upload.UploadManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUploaderUtils {
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_GET = "get";
    /**
     * Name suffix of the copy made of an app log. recursivelyReplaceName leaves files ending in it
     * unrenamed.
     */
    public static final String AISEE_LOG = "_aisee.log";
    private static final String CMD_GET_OFFLINE_LOG = "abcmouse.debug.client_log";
    private static final String DATE_FORMATTER = "yyyyMMdd";
    private static final String ENCODE = "utf-8";
    /**
     * Path of the last aisee zip made by recursivelyReplaceName. It stays null until an app.log is
     * renamed, and replaceName moves the file and updates this path.
     */
    public static String sAiseeLogZip;
    private static final String TAG = "LogUploaderUtils";

    /**
     * The data directory with a trailing separator. AsyncUploadLogTask zips all of it, and it is
     * the root shown by the file dialog in sendLog.
     */
    private static final String logPath = (StoragePaths.getDataDir() + File.separator);
    /**
     * Lies inside logPath, so a full logPath zip also holds the exception logs.
     */
    public static final String EXCEPTIONLOGPATH = logPath + "Exception";

    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMATTER);

    private static int openfileDialogId = 0;

    /**
     * Set to true when a "delete" request is sent or a "get" reply has no positive hours. It is
     * static and nothing in this class clears it, so later offline-log requests return early for
     * the rest of the process.
     */
    private static boolean sIsHasRequest = false;

    /**
     * Zips only the Exception folder and uploads it. Unlike the other two tasks, it does not call
     * replaceName.
     */
    static class AsyncUploadExceptionLogTask extends AsyncTask<Object, Void, Object> {
        private String userId;

        public AsyncUploadExceptionLogTask(String userId) {
            this.userId = userId;
        }

        protected Object doInBackground(Object... objArr) {
            Logger.debug(LogUploaderUtils.TAG, "uploadLogToCos");
            String env = LogUploaderUtils.getEnv();
            // For userId "42" in the online env this gives
            // "42_android_online-exception_<time>.zip", written to the internal temp folder.
            String zipName = String.format(Locale.getDefault(), "%s_android_%s_%s.zip", new Object[]{this.userId, env + "-exception", LogUploaderUtils.getCurTime()});
            Logger.info(LogUploaderUtils.TAG, "即将打包日志 " + zipName);
            String zipPath = LogUploaderUtils.getInternalTempFolder().getAbsolutePath() + "/" + zipName;
            try {
                ZipUtils.zipFolder(LogUploaderUtils.EXCEPTIONLOGPATH, zipPath);
            } catch (Exception e) {
                Logger.error(LogUploaderUtils.TAG, "日志打包失败：" + e.getMessage());
                return null;
            }
            Logger.info(LogUploaderUtils.TAG, "即将上传日志 " + zipPath);
            LogUploaderUtils.uploadLogFile(env, zipPath);
            return null;
        }
    }

    /**
     * Used when "logUplod" is not 1. The hours value goes straight to LogPacker.
     */
    static class AsyncUploadRecentLogTask extends AsyncTask<Object, Void, Object> {
        private int hours;
        private String userId;

        public AsyncUploadRecentLogTask(String userId, int hours) {
            this.userId = userId;
            this.hours = hours;
        }

        protected Object doInBackground(Object... objArr) {
            Logger.debug(LogUploaderUtils.TAG, "uploadLogToCos");
            String env = LogUploaderUtils.getEnv();
            File tempFolder = LogUploaderUtils.getInternalTempFolder();
            String zipPath = tempFolder.getAbsolutePath() + "/" + this.userId + "_android_" + env + "_" + LogUploaderUtils.getCurTime() + ".zip";
            File zipFile = new File(zipPath);
            Logger.info(LogUploaderUtils.TAG, "即将打包日志到 " + zipPath);
            // Packs the logs of the recent hours into zipFile
            LogPacker.getInstance().pack(this.hours, tempFolder, zipFile);
            // The zip's existence is the only success check. When it is missing, a DcReport is
            // filed and nothing is uploaded.
            if (zipFile.exists()) {
                // replaceName rewrites the zip at the same path, so zipPath is still valid for the
                // upload that follows.
                LogUploaderUtils.replaceName(zipFile);
                Logger.info(LogUploaderUtils.TAG, "成功打包日志到 " + zipPath);
                Logger.info(LogUploaderUtils.TAG, "即将发送日志 " + zipPath);
                LogUploaderUtils.uploadLogFile(env, zipPath);
            } else {
                DcReport.report(false, "", "", "", "", "UploadRencentLog", "", "", "日志文件不存在", "", "");
            }
            return null;
        }
    }

    static class AsyncUploadLogTask extends AsyncTask<Object, Void, Object> {
        private String userId;

        public AsyncUploadLogTask(String userId) {
            this.userId = userId;
        }

        protected Object doInBackground(Object... objArr) {
            Logger.debug(LogUploaderUtils.TAG, "uploadLogToCos");
            String env = LogUploaderUtils.getEnv();
            String zipName = String.format(Locale.getDefault(), "%s_android_%s_%s.zip", new Object[]{this.userId, env, LogUploaderUtils.getCurTime()});
            Logger.info(LogUploaderUtils.TAG, "即将打包日志 " + zipName);
            // Zips the whole data directory, exception folder included. A zip failure is reported
            // and ends the task without an upload.
            String logDir = LogUploaderUtils.logPath;
            String zipPath = LogUploaderUtils.getInternalTempFolder().getAbsolutePath() + "/" + zipName;
            try {
                ZipUtils.zipFolder(logDir, zipPath);
            } catch (Exception e) {
                Logger.error(LogUploaderUtils.TAG, "日志打包失败：" + e.getMessage());
                DcReport.report(false, "", "", "", "", "UploadLog", "", "", "日志打包失败：" + e.getMessage(), "", "");
                return null;
            }
            LogUploaderUtils.replaceName(new File(zipPath));
            Logger.info(LogUploaderUtils.TAG, "成功打包日志到 " + zipPath);
            Logger.info(LogUploaderUtils.TAG, "即将上传日志 " + zipPath);
            LogUploaderUtils.uploadLogFile(env, zipPath);
            return null;
        }
    }

    /**
     * Month is zero-based, hence +1. Month and day are zero-padded but the time parts are not, so
     * 9:05:07 ends in "_9_5_7".
     */
    public static String getCurTime() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        return String.format(Locale.getDefault(), "%d_%02d_%02d_%d_%d_%d", new Object[]{Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day), Integer.valueOf(hour), Integer.valueOf(minute), Integer.valueOf(second)});
    }

    /**
     * Calendar is lenient by default, so a negative hour rolls back a day. At 03:00 with hours 5,
     * HOUR_OF_DAY becomes -2 and resolves to 22:00 of the previous day. The result looks like
     * "<date>_22:0:0", with an unpadded time.
     */
    private static String getLastTime(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - hours);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        return String.format(Locale.getDefault(), "%d-%02d-%02d_%d:%d:%d", new Object[]{Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day), Integer.valueOf(hour), Integer.valueOf(minute), Integer.valueOf(second)});
    }

    /**
     * Uses the same lenient hour subtraction as getLastTime but returns epoch milliseconds.
     */
    private static long getLastTimeStamp(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - hours);
        return calendar.getTimeInMillis();
    }

    /**
     * External share folder for copies made by sendLog. mkdir creates only the last path level,
     * unlike mkdirs in getInternalTempFolder.
     */
    private static File getTempFolder() {
        File folder = new File(StoragePaths.getExternalCcLogsDir(GlobalContext.getContext()) + File.separator);
        if (!folder.exists()) {
            folder.mkdir();
        }
        return folder;
    }

    /**
     * Internal work folder that holds the built zips, the unpacked folders made by replaceName and
     * the moved aisee zip. mkdirs also creates missing parents.
     */
    private static File getInternalTempFolder() {
        File folder = new File(StoragePaths.getCcLogsDir(GlobalContext.getContext()) + File.separator);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    private static String getTempFileName(String prefix, int hours) {
        // Gives "<prefix>_<time>.zip" in the external folder. The hours argument does not enter
        // the name.
        return getTempFolder().getAbsolutePath() + "/" + prefix + "_" + getCurTime() + ".zip";
    }

    /**
     * Maps the WnsSetting env name to the lowercase tag used in zip names and in the upload
     * request. "Usatest" maps to "usa", and any unlisted name falls back to "online".
     */
    private static String getEnv() {
        String env = "online";
        switch (WnsSetting.getEnv()) {
            case "Dev":
                env = "dev";
                break;
            case "Exp":
                env = "exp";
                break;
            case "Test":
                env = "test";
                break;
            case "Usatest":
                env = "usa";
                break;
            case "Online":
                env = "online";
                break;
            default:
                break;
        }
        return env;
    }

    /**
     * Empties the external temp folder first, so copies shared earlier are removed. If there is no
     * Cocos2dx activity, no dialog appears, but the folder is still cleared.
     */
    public static void sendLog(final String userId) {
        Logger.debug(TAG, "showLogUploader");
        File tempFolder = getTempFolder();
        if (tempFolder.exists() && tempFolder.isDirectory()) {
            FileUtils.deleteDirectory(tempFolder.getAbsolutePath());
        }
        if (Cocos2dxHelper.getActivity() != null) {
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Map images = new HashMap();
                    images.put(OpenFileDialog.sRoot, Integer.valueOf(R.drawable.filedialog_root));
                    images.put("..", Integer.valueOf(R.drawable.filedialog_parent));
                    images.put(".", Integer.valueOf(R.drawable.filedialog_folder));
                    images.put("log", Integer.valueOf(R.drawable.filedialog_log));
                    images.put("", Integer.valueOf(R.drawable.filedialog_file));
                    // Browses logPath and shows only ".app.log" and ".wns.log" entries. The images
                    // map ties entry keys to drawable ids for the dialog.
                    OpenFileDialog.createDialog(LogUploaderUtils.openfileDialogId, Cocos2dxHelper.getActivity(), "发送log", new CallbackBundle() {
                        public void callback(Bundle bundle) {
                            String path = bundle.getString("path");
                            // Keeps the name after the last slash: "/x/app.log" gives "app.log".
                            // The copy is named "42_<time>_<millis>_app.log", so repeated picks
                            // never collide.
                            String substring = path.substring(path.lastIndexOf("/") + 1);
                            substring = LogUploaderUtils.getTempFolder().getAbsolutePath() + "/" + userId + "_" + LogUploaderUtils.getCurTime() + "_" + System.currentTimeMillis() + "_" + substring;
                            try {
                                FileUtils.copyFile(new File(path), new File(substring));
                                FileShareUtils.showShareWayWindow(Cocos2dxHelper.getActivity(), substring);
                            } catch (IOException e) {
                                // A copy failure is only printed, and then no share window opens.
                                e.printStackTrace();
                            }
                        }
                    }, LogUploaderUtils.logPath, ".app.log;.wns.log", images).show();
                }
            });
        }
    }

    /**
     * Needs the "TinyFileLogger" tinylog logger and does nothing without it. Its temp folder is
     * emptied before getLogFile writes the hours' logs to a millisecond-named zip. The share
     * window opens on the UI thread only if getLogFile returns non-null and an activity exists.
     */
    public static void sendLog(String userId, int hours) {
        Logger.debug(TAG, "sendRecentLog hours=" + hours);
        FileLogger fileLogger = TinylogSdk.getFileLogger("TinyFileLogger");
        if (fileLogger != null) {
            final String zipPath = fileLogger.getConfig().logDir + "/temp/" + System.currentTimeMillis() + "-tinylog.zip";
            File tempFolder = new File(fileLogger.getConfig().logDir + "/temp/");
            if (tempFolder.exists() && tempFolder.isDirectory()) {
                FileUtils.deleteDirectory(tempFolder.getAbsolutePath());
            }
            if (fileLogger.getLogFile(hours, zipPath) != null && Cocos2dxHelper.getActivity() != null) {
                Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        FileShareUtils.showShareWayWindow(Cocos2dxHelper.getActivity(), zipPath);
                    }
                });
            }
        }
    }

    // Renames every .log file to .log.txt and zips a copy of the app log as the aisee log
    public static void recursivelyReplaceName(File dir) {
        // A null, missing or non-directory argument only logs an error. Subfolders are walked
        // depth-first through the recursion at the else branch.
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            int length = files.length;
            int i = 0;
            while (i < length) {
                File file = files[i];
                // Matches names ending in ".log" but not "_aisee.log". For example, "app.log"
                // becomes "app.log.txt", and an existing "42_aisee.log" is left as is.
                if (file.isFile() && file.getName().endsWith(".log") && !file.getName().endsWith(AISEE_LOG)) {
                    CharSequence aiseeName;
                    File txtFile = new File(file.getAbsolutePath() + ".txt");
                    // The rename result is not checked. If it fails, txtFile is not a file and the
                    // aisee copy is skipped.
                    file.renameTo(txtFile);
                    // Matches "app.log.txt" as well as any name ending in it, such as
                    // "x.app.log.txt".
                    if (txtFile.isFile() && txtFile.getName().endsWith("app.log.txt")) {
                        // With no master id, a random UUID keeps the copy's name unique.
                        if (TextUtils.isEmpty(Account.masterId)) {
                            aiseeName = UUID.randomUUID().toString() + AISEE_LOG;
                        } else {
                            aiseeName = Account.masterId + AISEE_LOG;
                        }
                        String absolutePath = txtFile.getAbsolutePath();
                        // Swaps only the file name in the path. "/t/d/app.log.txt" with master id
                        // 42 gives "/t/d/42_aisee.log".
                        String aiseeLogPath = absolutePath.replace(txtFile.getName(), aiseeName);
                        try {
                            FileUtils.copyFile(txtFile.getAbsolutePath(), aiseeLogPath);
                            try {
                                // The copy is zipped beside itself as "42_aisee.log.zip" and then
                                // deleted, so only the zip stays. sAiseeLogZip changes only when
                                // zipping succeeds.
                                absolutePath = aiseeLogPath + ".zip";
                                ZipUtils.zipFolder(aiseeLogPath, absolutePath);
                                sAiseeLogZip = absolutePath;
                                FileUtils.deleteFile(aiseeLogPath);
                            } catch (Exception e) {
                                Logger.error(TAG, "aisee zip打包失败 " + e);
                                DcReport.report(false, "", "", "", "", "UploadLog", "", "", "aisee zip打包失败：" + e.getMessage(), "", "");
                            }
                        } catch (IOException e2) {
                            Logger.info(TAG, "upload txt file IOException = ", e2);
                        }
                    }
                } else if (file.isDirectory()) {
                    recursivelyReplaceName(file);
                }
                i++;
            }
            return;
        }
        Logger.error(TAG, "文件重命名失败 targetDir = " + dir);
    }

    // Unpacks the zip, renames its logs, adds the launch logs and packs it again in place
    public static void replaceName(File file) {
        // The folder name is the zip name up to its first dot.
        // "42_android_online_x.zip" gives "42_android_online_x". A name without a dot makes
        // substring throw, and every caller passes a ".zip" name.
        String unzipDir = getInternalTempFolder().getAbsolutePath() + File.separator + file.getName().substring(0, file.getName().indexOf('.'));
        try {
            // The unpacked folder is the one named by unzipDir. If unZipFolder throws an
            // IOException, every step below is skipped and only the failure report runs.
            ZipUtils.unZipFolder(file.getAbsolutePath(), unzipDir);
            recursivelyReplaceName(new File(unzipDir));
            // The source zip is moved aside before the folder is packed again to the same path.
            File backup = new File(unzipDir + ".bak");
            file.renameTo(backup);
            // This is the same data directory as logPath. It is zipped into the unpacked folder as
            // launchlog.zip, so the final zip nests it. A failure here is only reported, and
            // repacking goes on.
            String launchLogPath = StoragePaths.getDataDir() + File.separator;
            File launchLogDir = new File(launchLogPath);
            if (launchLogDir.exists() && launchLogDir.isDirectory()) {
                try {
                    ZipUtils.zipFolder(launchLogPath, unzipDir + "/launchlog.zip");
                } catch (Exception e) {
                    Logger.error(TAG, "启动日志打包失败 " + e);
                    DcReport.report(false, "", "", "", "", "UploadLog", "", "", "启动日志打包失败：" + e.getMessage(), "", "");
                }
            }
            try {
                // Success removes the backup. On failure, the partial output is deleted and the
                // backup renamed back, so the caller uploads the original zip without the renamed
                // logs.
                ZipUtils.zipFolder(unzipDir, file.getAbsolutePath());
                backup.delete();
            } catch (Exception e2) {
                Logger.error(TAG, "文件重新打包失败");
                DcReport.report(false, "", "", "", "", "UploadLog", "", "", "文件重新打包失败：" + e2.getMessage(), "", "");
                file.delete();
                backup.renameTo(file);
            }
            // The aisee zip, which the help page's feedback sends later, is kept out of the
            // unpacked folder deleted below.
            if (sAiseeLogZip != null && sAiseeLogZip.startsWith(unzipDir + File.separator)) {
                // Moves the zip to the top of the internal temp folder under the same name. The
                // path is updated only when the rename succeeds.
                File aisee = new File(getInternalTempFolder(), new File(sAiseeLogZip).getName());
                if (new File(sAiseeLogZip).renameTo(aisee)) {
                    sAiseeLogZip = aisee.getAbsolutePath();
                }
            }
            // Removes the unpacked folder with everything left in it. The rebuilt zip sits outside
            // it, at the file's own path.
            FileUtils.deleteDirectory(unzipDir);
        } catch (IOException e) {
            Logger.error(TAG, "文件解压失败");
            DcReport.report(false, "", "", "", "", "UploadLog", "", "", "文件解压失败：" + e.getMessage(), "", "");
        }
    }

    public static void uploadLog() {
    }

    /**
     * Runs on the caller's thread, which is a task's background thread here. Only the env tag goes
     * in the request JSON, and both callbacks only log. The zip stays in the internal temp folder
     * afterwards.
     */
    private static void uploadLogFile(String env, String zipPath) {
        JSONObject reqJson = new JSONObject();
        try {
            reqJson.put("env", env);
            CosUploader.sendUploadRequest("abcmouse.debug.client_log_auth", reqJson, new File(zipPath), new CosUploader.UploadCallback() {
                public void onSuccess(String url, String json) {
                    Logger.info(LogUploaderUtils.TAG, "success=" + url);
                }

                public void onFail(String errMsg) {
                    Logger.info(LogUploaderUtils.TAG, "onFail=" + errMsg);
                }

                public void onProgress(long currentSize, long totalSize) {
                }
            });
        } catch (Exception e) {
            Logger.info(TAG, "uploadFile exception=", e);
        }
    }

    public static void uploadLog(String userId, int hours) {
        // The config default is 1, so a missing "logUplod" entry also takes the tinylog path.
        if (ABCWnsConfigParser.getIntConfig("GlobalComm", "logUplod", 1) == 1) {
            uploadTinyLog(userId, hours);
        } else {
            new AsyncUploadRecentLogTask(userId, hours).execute(new Object[0]);
        }
    }

    public static void uploadLog(String userId) {
        // Uses the same switch as the overload with hours, but with no time window: tinylog sends
        // today's logs, and the task zips the whole data directory.
        if (ABCWnsConfigParser.getIntConfig("GlobalComm", "logUplod", 1) == 1) {
            uploadTinyLog(userId);
        } else {
            new AsyncUploadLogTask(userId).execute(new Object[0]);
        }
    }

    private static void uploadTinyLog(String userId) {
        // An empty user id becomes "0". The date is today in "yyyyMMdd" form, and all tinylog
        // files for that date are sent.
        if (TextUtils.isEmpty(userId)) {
            userId = "0";
        }
        String date = dateFormatter.format(Long.valueOf(System.currentTimeMillis()));
        Logger.info(TAG, "tinylog upload date :" + date);
        FileLogger fileLogger = TinylogSdk.getFileLogger("TinyFileLogger");
        if (fileLogger != null) {
            TinylogUploader.uploadAll(fileLogger, userId, date, new UploadManager.UploadCallback() {
                public void onResponse(boolean success, String msg) {
                    Logger.info(LogUploaderUtils.TAG, "upload result : success " + success + ",msg " + msg);
                }

                public void onProgress(long j, long j2) {
                }
            });
        }
    }

    public static void uploadTinyLog(String userId, int hours) {
        Logger.info(TAG, "tinylog upload hours :" + hours);
        // Unlike the date-based overload, the user id is not defaulted here. Nothing happens when
        // the logger is absent.
        FileLogger fileLogger = TinylogSdk.getFileLogger("TinyFileLogger");
        if (fileLogger != null) {
            TinylogUploader.uploadAll(fileLogger, userId, hours, new UploadManager.UploadCallback() {
                public void onResponse(boolean success, String msg) {
                    Logger.info(LogUploaderUtils.TAG, "upload result : success " + success + ",msg " + msg);
                }

                public void onProgress(long j, long j2) {
                }
            });
        }
    }

    public static void uploadExceptionLog(String userId) {
        File exceptionDir = new File(EXCEPTIONLOGPATH);
        // The task starts only when the Exception folder exists and lists at least one entry.
        if (exceptionDir.exists() && exceptionDir.listFiles().length != 0) {
            new AsyncUploadExceptionLogTask(userId).execute(new Object[0]);
        }
    }

    public static void uploadOfflineLog(final String action) {
        // If native init is not done yet, the request waits for the init callback, so the user id
        // stored by the Cocos2dx side can be read.
        if (Cocos2dxHelper.isNativeInitCompleted()) {
            Logger.info(TAG, "uploadOfflineLog()");
            uploadOfflineLogReal(action);
            return;
        }
        Cocos2dxHelper.setNativeInitCompleted(new Cocos2dxHelper.NativeInitCompletedCallback() {
            public void callback() {
                Logger.info(LogUploaderUtils.TAG, "uploadOfflineLog() when native Init Completed callback");
                LogUploaderUtils.uploadOfflineLogReal(action);
            }
        });
    }

    public static void uploadOfflineLogReal(final String action) {
        if (sIsHasRequest) {
            Logger.info(TAG, "uploadOfflineLogReal()return, sIsHasRequest=" + sIsHasRequest);
            return;
        }
        JsonReq jsonReq = new JsonReq();
        String deviceIMEI = DeviceUtils.getDeviceIMEI();
        JSONObject reqJson = new JSONObject();
        String masterId;
        // Without an IMEI, a master id from local storage or Account is required, and the method
        // returns if both are empty. With an IMEI, an empty master id is still sent.
        if (TextUtils.isEmpty(deviceIMEI)) {
            masterId = Cocos2dxLocalStorage.getItem("login.masterid");
            if (TextUtils.isEmpty(masterId)) {
                masterId = Account.masterId;
            }
            if (TextUtils.isEmpty(masterId)) {
                Logger.info(TAG, "imei & materId is empty,return");
                return;
            }
            try {
                reqJson.put("action", action);
                reqJson.put("device_id", "");
                reqJson.put("master_id", masterId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.info(TAG, "action=" + action + " masterId=" + masterId);
        } else {
            masterId = Cocos2dxLocalStorage.getItem("login.masterid");
            if (TextUtils.isEmpty(masterId)) {
                masterId = Account.masterId;
            }
            try {
                reqJson.put("action", action);
                reqJson.put("device_id", deviceIMEI);
                reqJson.put("master_id", masterId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.info(TAG, "action=" + action + " imei=" + deviceIMEI + " masterId=" + masterId);
        }
        jsonReq.json = reqJson.toString();
        // The flag is set before sending, so after one "delete" no further "get" or "delete" goes
        // out in this process.
        if (ACTION_DELETE.equals(action)) {
            sIsHasRequest = true;
        }
        CommonWnsUtils.sendWnsRequest(CMD_GET_OFFLINE_LOG, reqJson.toString(), "", new ABCWnsTransferCallback() {
            public void onTransferData(String wnsTag, String result, boolean isSuccess) {
                Logger.info(LogUploaderUtils.TAG, wnsTag + " " + result + " " + isSuccess);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject rspJson = new JSONObject(result);
                        Logger.info(LogUploaderUtils.TAG, "rsp.json:" + result);
                        // Only "get" replies are acted on. For {"hours":3,"name":"42"}, a "delete"
                        // is sent first and then uploadLog("42", 3) runs. Missing hours read as 0,
                        // which sets the flag and uploads nothing. A reply that is not JSON is
                        // caught and only logged.
                        if (LogUploaderUtils.ACTION_GET.equals(action)) {
                            int hours = rspJson.optInt("hours");
                            String userId = rspJson.optString("name");
                            Logger.info(LogUploaderUtils.TAG, "userID=" + userId);
                            if (hours > 0) {
                                LogUploaderUtils.uploadOfflineLog("delete");
                                LogUploaderUtils.uploadLog(userId, hours);
                            } else {
                                LogUploaderUtils.sIsHasRequest = true;
                                Logger.info(LogUploaderUtils.TAG, "do nothing .");
                            }
                        }
                    } catch (Exception e) {
                        Logger.info(LogUploaderUtils.TAG, "abcmouse.debug.client_log exception=", e);
                    }
                }
            }
        });
    }
}
