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

/**
 * Collects the app's log files, packs them and either shares them from the device or uploads them.
 * Packing and upload run on AsyncTask threads, dialogs and share windows on the Cocos2dx
 * activity's UI thread.
 */
public class LogUploaderUtils {
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_GET = "get";
    public static final String AISEE_LOG = "_aisee.log";
    private static final String CMD_GET_OFFLINE_LOG = "abcmouse.debug.client_log";
    private static final String DATE_FORMATTER = "yyyyMMdd";
    private static final String ENCODE = "utf-8";
    public static String sAiseeLogZip;
    private static final String TAG = "LogUploaderUtils";

    private static final String logPath = (StoragePaths.getDataDir() + File.separator);
    public static final String EXCEPTIONLOGPATH = logPath + "Exception";

    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMATTER);

    private static int openfileDialogId = 0;

    private static boolean sIsHasRequest = false;

    static class AsyncUploadExceptionLogTask extends AsyncTask<Object, Void, Object> {
        private String userId;

        public AsyncUploadExceptionLogTask(String str) {
            this.userId = str;
        }

        protected Object doInBackground(Object... objArr) {
            Logger.debug(LogUploaderUtils.TAG, "uploadLogToCos");
            String env = LogUploaderUtils.getEnv();
            // "-exception" marks only the file name. The upload request still carries the plain
            // env.
            String format = String.format(Locale.getDefault(), "%s_android_%s_%s.zip", new Object[]{this.userId, env + "-exception", LogUploaderUtils.getCurTime()});
            Logger.info(LogUploaderUtils.TAG, "即将打包日志 " + format);
            String str = LogUploaderUtils.getInternalTempFolder().getAbsolutePath() + "/" + format;
            try {
                // Exception logs are zipped as they are, with no replaceName pass.
                ZipUtils.zipFolder(LogUploaderUtils.EXCEPTIONLOGPATH, str);
            } catch (Exception e) {
                Logger.error(LogUploaderUtils.TAG, "日志打包失败：" + e.getMessage());
                return null;
            }
            Logger.info(LogUploaderUtils.TAG, "即将上传日志 " + str);
            LogUploaderUtils.uploadLogFile(env, str);
            return null;
        }
    }

    static class AsyncUploadRecentLogTask extends AsyncTask<Object, Void, Object> {
        private int hours;
        private String userId;

        public AsyncUploadRecentLogTask(String str, int i) {
            this.userId = str;
            this.hours = i;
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
            // Packing reports no result, so the zip's existence is the only success check. A
            // missing zip is reported instead of uploaded.
            if (zipFile.exists()) {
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

        public AsyncUploadLogTask(String str) {
            this.userId = str;
        }

        protected Object doInBackground(Object... objArr) {
            Logger.debug(LogUploaderUtils.TAG, "uploadLogToCos");
            String env = LogUploaderUtils.getEnv();
            String format = String.format(Locale.getDefault(), "%s_android_%s_%s.zip", new Object[]{this.userId, env, LogUploaderUtils.getCurTime()});
            Logger.info(LogUploaderUtils.TAG, "即将打包日志 " + format);
            String logDir = LogUploaderUtils.logPath;
            String zipPath = LogUploaderUtils.getInternalTempFolder().getAbsolutePath() + "/" + format;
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
     * Calendar fields 1, 2, 5, 11, 12, 13 are year, month, day, hour of day, minute and second.
     * Month is zero-based, hence +1. Month and day are zero-padded but the time parts are not, so
     * 9:05:07 ends in "_9_5_7".
     */
    public static String getCurTime() {
        Calendar instance = Calendar.getInstance();
        int i = instance.get(1);
        int i2 = instance.get(2) + 1;
        int i3 = instance.get(5);
        int i4 = instance.get(11);
        int i5 = instance.get(12);
        int i6 = instance.get(13);
        return String.format(Locale.getDefault(), "%d_%02d_%02d_%d_%d_%d", new Object[]{Integer.valueOf(i), Integer.valueOf(i2), Integer.valueOf(i3), Integer.valueOf(i4), Integer.valueOf(i5), Integer.valueOf(i6)});
    }

    private static String getLastTime(int i) {
        Calendar instance = Calendar.getInstance();
        instance.set(11, instance.get(11) - i);
        int i2 = instance.get(1);
        int i3 = instance.get(2) + 1;
        int i4 = instance.get(5);
        int i5 = instance.get(11);
        int i6 = instance.get(12);
        int i7 = instance.get(13);
        return String.format(Locale.getDefault(), "%d-%02d-%02d_%d:%d:%d", new Object[]{Integer.valueOf(i2), Integer.valueOf(i3), Integer.valueOf(i4), Integer.valueOf(i5), Integer.valueOf(i6), Integer.valueOf(i7)});
    }

    private static long getLastTimeStamp(int i) {
        Calendar instance = Calendar.getInstance();
        instance.set(11, instance.get(11) - i);
        return instance.getTimeInMillis();
    }

    /**
     * mkdir creates only the last directory, unlike the internal folder below, which uses mkdirs.
     */
    private static File getTempFolder() {
        File file = new File(StoragePaths.getExternalCcLogsDir(GlobalContext.getContext()) + File.separator);
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    private static File getInternalTempFolder() {
        File file = new File(StoragePaths.getCcLogsDir(GlobalContext.getContext()) + File.separator);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    private static String getTempFileName(String str, int i) {
        return getTempFolder().getAbsolutePath() + "/" + str + "_" + getCurTime() + ".zip";
    }

    /**
     * Any WnsSetting value not listed maps to "online". The result goes into zip names and the
     * upload request.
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

    public static void sendLog(final String userId) {
        Logger.debug(TAG, "showLogUploader");
        // Clears copies shared by earlier runs. getTempFolder recreates the folder when a file is
        // picked.
        File tempFolder = getTempFolder();
        if (tempFolder.exists() && tempFolder.isDirectory()) {
            FileUtils.deleteDirectory(tempFolder.getAbsolutePath());
        }
        if (Cocos2dxHelper.getActivity() != null) {
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Map hashMap = new HashMap();
                    hashMap.put(OpenFileDialog.sRoot, Integer.valueOf(R.drawable.filedialog_root));
                    hashMap.put("..", Integer.valueOf(R.drawable.filedialog_parent));
                    hashMap.put(".", Integer.valueOf(R.drawable.filedialog_folder));
                    hashMap.put("log", Integer.valueOf(R.drawable.filedialog_log));
                    // The empty key supplies the icon for files matching no other entry.
                    hashMap.put("", Integer.valueOf(R.drawable.filedialog_file));
                    OpenFileDialog.createDialog(LogUploaderUtils.openfileDialogId, Cocos2dxHelper.getActivity(), "发送log", new CallbackBundle() {
                        public void callback(Bundle bundle) {
                            String string = bundle.getString("path");
                            String substring = string.substring(string.lastIndexOf("/") + 1);
                            // The copy is named with user id, time and milliseconds, so two picks
                            // within one second do not overwrite each other.
                            substring = LogUploaderUtils.getTempFolder().getAbsolutePath() + "/" + userId + "_" + LogUploaderUtils.getCurTime() + "_" + System.currentTimeMillis() + "_" + substring;
                            try {
                                FileUtils.copyFile(new File(string), new File(substring));
                                FileShareUtils.showShareWayWindow(Cocos2dxHelper.getActivity(), substring);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }, LogUploaderUtils.logPath, ".app.log;.wns.log", hashMap).show();
                }
            });
        }
    }

    public static void sendLog(String str, int i) {
        Logger.debug(TAG, "sendRecentLog hours=" + i);
        FileLogger fileLogger = TinylogSdk.getFileLogger("TinyFileLogger");
        if (fileLogger != null) {
            final String str2 = fileLogger.getConfig().logDir + "/temp/" + System.currentTimeMillis() + "-tinylog.zip";
            File file = new File(fileLogger.getConfig().logDir + "/temp/");
            // The temp folder is cleared before the logger writes a new zip into it. The share
            // window opens only when getLogFile returns a file.
            if (file.exists() && file.isDirectory()) {
                FileUtils.deleteDirectory(file.getAbsolutePath());
            }
            if (fileLogger.getLogFile(i, str2) != null && Cocos2dxHelper.getActivity() != null) {
                Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        FileShareUtils.showShareWayWindow(Cocos2dxHelper.getActivity(), str2);
                    }
                });
            }
        }
    }

    // Renames every .log file to .log.txt and zips a copy of the app log as the aisee log
    public static void recursivelyReplaceName(File file) {
        if (file != null && file.exists() && file.isDirectory()) {
            File[] listFiles = file.listFiles();
            int length = listFiles.length;
            int i = 0;
            while (i < length) {
                File file2 = listFiles[i];
                // Files already ending in ".log.txt" no longer end in ".log", and "_aisee.log"
                // copies are excluded, so a second pass renames nothing twice.
                if (file2.isFile() && file2.getName().endsWith(".log") && !file2.getName().endsWith(AISEE_LOG)) {
                    CharSequence replace;
                    File file3 = new File(file2.getAbsolutePath() + ".txt");
                    // The rename result is not checked. If it fails, file3 is not a file and the
                    // aisee copy is skipped.
                    file2.renameTo(file3);
                    if (file3.isFile() && file3.getName().endsWith("app.log.txt")) {
                        // Without a master id the aisee log gets a random UUID name, so it is
                        // still unique.
                        if (TextUtils.isEmpty(Account.masterId)) {
                            replace = UUID.randomUUID().toString() + AISEE_LOG;
                        } else {
                            replace = Account.masterId + AISEE_LOG;
                        }
                        String absolutePath = file3.getAbsolutePath();
                        String name = file3.getName();
                        String replace2 = absolutePath.replace(name, replace);
                        try {
                            FileUtils.copyFile(file3.getAbsolutePath(), replace2);
                            try {
                                absolutePath = replace2 + ".zip";
                                // The aisee zip lands in the same directory, but listFiles was
                                // taken earlier, so this loop never visits it. The uncompressed
                                // copy is removed once zipped.
                                ZipUtils.zipFolder(replace2, absolutePath);
                                // Holds only the latest aisee zip. With several app logs, the last
                                // one processed wins.
                                sAiseeLogZip = absolutePath;
                                FileUtils.deleteFile(replace2);
                            } catch (Exception e) {
                                Logger.error(TAG, "aisee zip打包失败 " + e);
                                DcReport.report(false, "", "", "", "", "UploadLog", "", "", "aisee zip打包失败：" + e.getMessage(), "", "");
                            }
                        } catch (IOException e2) {
                            Logger.info(TAG, "upload txt file IOException = ", e2);
                        }
                    }
                } else if (file2.isDirectory()) {
                    recursivelyReplaceName(file2);
                }
                i++;
            }
            return;
        }
        Logger.error(TAG, "文件重命名失败 targetDir = " + file);
    }

    // Unpacks the zip, renames its logs, adds the launch logs and packs it again in place
    public static void replaceName(File file) {
        // 46 is '.', so the folder name is the zip name up to its first dot.
        // "42_android_online_x.zip" gives "42_android_online_x". A name without a dot makes
        // substring throw, and every caller passes a ".zip" name.
        String str = getInternalTempFolder().getAbsolutePath() + File.separator + file.getName().substring(0, file.getName().indexOf(46));
        try {
            ZipUtils.unZipFolder(file.getAbsolutePath(), str);
            recursivelyReplaceName(new File(str));
            // The source zip is moved aside before the folder is packed again to the same path.
            File backup = new File(str + ".bak");
            file.renameTo(backup);
            String launchLogPath = StoragePaths.getDataDir() + File.separator;
            File file3 = new File(launchLogPath);
            if (file3.exists() && file3.isDirectory()) {
                try {
                    // The launch log archive is written inside the unpacked folder, so it ends up
                    // in the re-packed zip.
                    ZipUtils.zipFolder(launchLogPath, str + "/launchlog.zip");
                } catch (Exception e) {
                    Logger.error(TAG, "启动日志打包失败 " + e);
                    DcReport.report(false, "", "", "", "", "UploadLog", "", "", "启动日志打包失败：" + e.getMessage(), "", "");
                }
            }
            try {
                ZipUtils.zipFolder(str, file.getAbsolutePath());
                backup.delete();
            } catch (Exception e2) {
                Logger.error(TAG, "文件重新打包失败");
                DcReport.report(false, "", "", "", "", "UploadLog", "", "", "文件重新打包失败：" + e2.getMessage(), "", "");
                file.delete();
                backup.renameTo(file);
            }
            // The aisee zip, which the help page's feedback sends later, is kept out of the
            // unpacked folder deleted below.
            if (sAiseeLogZip != null && sAiseeLogZip.startsWith(str + File.separator)) {
                File aisee = new File(getInternalTempFolder(), new File(sAiseeLogZip).getName());
                if (new File(sAiseeLogZip).renameTo(aisee)) {
                    sAiseeLogZip = aisee.getAbsolutePath();
                }
            }
            FileUtils.deleteDirectory(str);
        } catch (IOException e3) {
            // If unpacking fails, the original zip is left as it was, and the caller still uploads
            // it.
            IOException iOException = e3;
            Logger.error(TAG, "文件解压失败");
            DcReport.report(false, "", "", "", "", "UploadLog", "", "", "文件解压失败：" + iOException.getMessage(), "", "");
        }
    }

    public static void uploadLog() {
    }

    private static void uploadLogFile(String str, String str2) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("env", str);
            // Both callbacks only log. A failed upload is not retried, and the zip stays in the
            // temp folder.
            CosUploader.sendUploadRequest("abcmouse.debug.client_log_auth", jSONObject, new File(str2), new CosUploader.UploadCallback() {
                public void onSuccess(String str, String str2) {
                    Logger.info(LogUploaderUtils.TAG, "success=" + str);
                }

                public void onFail(String str) {
                    Logger.info(LogUploaderUtils.TAG, "onFail=" + str);
                }

                public void onProgress(long j, long j2) {
                }
            });
        } catch (Exception e) {
            Logger.info(TAG, "uploadFile exception=", e);
        }
    }

    public static void uploadLog(String str, int i) {
        // "GlobalComm"/"logUplod" must match the config key as spelled. The default 1 selects the
        // tinylog upload. Any other value packs a zip and sends it through CosUploader.
        if (ABCWnsConfigParser.getIntConfig("GlobalComm", "logUplod", 1) == 1) {
            uploadTinyLog(str, i);
        } else {
            new AsyncUploadRecentLogTask(str, i).execute(new Object[0]);
        }
    }

    public static void uploadLog(String str) {
        if (ABCWnsConfigParser.getIntConfig("GlobalComm", "logUplod", 1) == 1) {
            uploadTinyLog(str);
        } else {
            new AsyncUploadLogTask(str).execute(new Object[0]);
        }
    }

    private static void uploadTinyLog(String str) {
        // An empty user id is sent as "0". The other overload passes its id through unchanged.
        if (TextUtils.isEmpty(str)) {
            str = "0";
        }
        // Selects the current day's tinylog files by their yyyyMMdd date.
        String format = dateFormatter.format(Long.valueOf(System.currentTimeMillis()));
        Logger.info(TAG, "tinylog upload date :" + format);
        FileLogger fileLogger = TinylogSdk.getFileLogger("TinyFileLogger");
        if (fileLogger != null) {
            TinylogUploader.uploadAll(fileLogger, str, format, new UploadManager.UploadCallback() {
                public void onResponse(boolean z, String str) {
                    Logger.info(LogUploaderUtils.TAG, "upload result : success " + z + ",msg " + str);
                }

                public void onProgress(long j, long j2) {
                }
            });
        }
    }

    public static void uploadTinyLog(String str, int i) {
        Logger.info(TAG, "tinylog upload hours :" + i);
        FileLogger fileLogger = TinylogSdk.getFileLogger("TinyFileLogger");
        if (fileLogger != null) {
            TinylogUploader.uploadAll(fileLogger, str, i, new UploadManager.UploadCallback() {
                public void onResponse(boolean z, String str) {
                    Logger.info(LogUploaderUtils.TAG, "upload result : success " + z + ",msg " + str);
                }

                public void onProgress(long j, long j2) {
                }
            });
        }
    }

    public static void uploadExceptionLog(String str) {
        File file = new File(EXCEPTIONLOGPATH);
        // The task starts only when the exception folder exists and has at least one entry.
        if (file.exists() && file.listFiles().length != 0) {
            new AsyncUploadExceptionLogTask(str).execute(new Object[0]);
        }
    }

    public static void uploadOfflineLog(String str) {
        // The request needs the native side, so before init completes it is queued on the init
        // callback instead of being sent now.
        if (Cocos2dxHelper.isNativeInitCompleted()) {
            Logger.info(TAG, "uploadOfflineLog()");
            uploadOfflineLogReal(str);
            return;
        }
        final String str2 = str;
        Cocos2dxHelper.setNativeInitCompleted(new Cocos2dxHelper.NativeInitCompletedCallback() {
            public void callback() {
                Logger.info(LogUploaderUtils.TAG, "uploadOfflineLog() when native Init Completed callback");
                LogUploaderUtils.uploadOfflineLogReal(str2);
            }
        });
    }

    public static void uploadOfflineLogReal(final String action) {
        // This flag stops the offline-log request for the rest of the process. It is set when a
        // "delete" is sent or when a "get" answer asks for no hours, and nothing in this class
        // sets it back to false.
        if (sIsHasRequest) {
            Logger.info(TAG, "uploadOfflineLogReal()return, sIsHasRequest=" + sIsHasRequest);
            return;
        }
        JsonReq jsonReq = new JsonReq();
        String deviceIMEI = DeviceUtils.getDeviceIMEI();
        JSONObject jSONObject = new JSONObject();
        String str2;
        // Without an IMEI the master id is the only identifier, so the request is dropped when
        // both are empty. With an IMEI the master id may be empty or null.
        if (TextUtils.isEmpty(deviceIMEI)) {
            str2 = Cocos2dxLocalStorage.getItem("login.masterid");
            if (TextUtils.isEmpty(str2)) {
                str2 = Account.masterId;
            }
            if (TextUtils.isEmpty(str2)) {
                Logger.info(TAG, "imei & materId is empty,return");
                return;
            }
            try {
                jSONObject.put("action", action);
                jSONObject.put("device_id", "");
                jSONObject.put("master_id", str2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.info(TAG, "action=" + action + " masterId=" + str2);
        } else {
            str2 = Cocos2dxLocalStorage.getItem("login.masterid");
            if (TextUtils.isEmpty(str2)) {
                str2 = Account.masterId;
            }
            try {
                jSONObject.put("action", action);
                jSONObject.put("device_id", deviceIMEI);
                jSONObject.put("master_id", str2);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            Logger.info(TAG, "action=" + action + " imei=" + deviceIMEI + " masterId=" + str2);
        }
        jsonReq.json = jSONObject.toString();
        // The flag is set before the request goes out, so a second call made while the delete is
        // in flight returns early.
        if (ACTION_DELETE.equals(action)) {
            sIsHasRequest = true;
        }
        CommonWnsUtils.sendWnsRequest(CMD_GET_OFFLINE_LOG, jSONObject.toString(), "", new ABCWnsTransferCallback() {
            public void onTransferData(String str, String str2, boolean z) {
                Logger.info(LogUploaderUtils.TAG, str + " " + str2 + " " + z);
                if (!TextUtils.isEmpty(str2)) {
                    try {
                        JSONObject rspJson = new JSONObject(str2);
                        Logger.info(LogUploaderUtils.TAG, "rsp.json:" + str2);
                        // Only "get" answers are acted on. A "delete" answer is just logged.
                        if (LogUploaderUtils.ACTION_GET.equals(action)) {
                            int optInt = rspJson.optInt("hours");
                            String optString = rspJson.optString("name");
                            Logger.info(LogUploaderUtils.TAG, "userID=" + optString);
                            // For a positive hour count, the server-side request is cleared with a
                            // delete first, then that many recent hours are uploaded under the
                            // returned name as user id. Zero or a missing "hours" field counts as
                            // nothing to do and blocks further requests.
                            if (optInt > 0) {
                                LogUploaderUtils.uploadOfflineLog("delete");
                                LogUploaderUtils.uploadLog(optString, optInt);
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
