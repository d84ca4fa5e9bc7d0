/*
 * Downloads an APK into a fixed app directory, checks its MD5, and can hand the file to the system
 * package installer. Each outcome reaches the Cocos2d-x JavaScript side as a JSON object whose
 * numeric "type" is passed to DownloadApk.onEventNotify on the GL thread. The outcomes are 0
 * failed, 1 progress, 2 success, 3 file missing, and 4 cancelled or paused. Static fields carry
 * state between calls: isDownloading blocks a second download, isAutoInstall decides whether a
 * finished file is installed, lastProgress drops repeated progress values, and downloadId lets
 * cancelDownload pause the running task. A file already on disk with a matching MD5 is reused
 * instead of downloaded again.
 */
package com.tencent.abcmouse.install;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.downloader.Progress;
import com.downloader.a_2;
import com.downloader.b_2;
import com.downloader.c_2;
import com.downloader.d_2;
import com.downloader.e_2;
import com.tencent.abcmouse.downloader.ABCFileDownloader;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.ToastUtils;
import com.tencent.mobileqq.webviewplugin.util.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Formatter;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载apk并安装的工具类
 */
public class UpdateApk {
    private static final String TAG = "UpdateApk";
    // 下载apk成功
    private static final int DOWNLOAD_SUCCESS = 2;
    // 下载apk进度
    private static final int DOWNLOAD_PROGRESS = 1;
    //下载失败
    private static final int DOWNLOAD_FAILED = 0;

    //安装包的路径不存在
    private static final int INSTALL_FILE_NOT_EXIST = 3;

    //取消下载
    private static final int DOWNLOAD_CANCEL = 4;
    private static final int DOWNLOAD_INTERRUPT = 5;
    /**
     * Computed when the class is first loaded, so GlobalContext must already hold a context before
     * any UpdateApk member is touched.
     */
    public static final String APK_DIR = StoragePaths.getApkDir(GlobalContext.getContext());

    /**
     * Set to true before a download is started and cleared on cancel, pause, error, or after
     * completion handling; while true, downloadApk returns without doing anything.
     */
    private static boolean isDownloading = false;
    /**
     * Overwritten by every downloadApk call, even one refused because a download is running, so
     * the latest caller's choice governs the download already in progress.
     */
    private static boolean isAutoInstall = false;
    /**
     * Not reset between downloads, so a new download's first progress report is dropped if it
     * equals the last value sent for the previous one.
     */
    private static int lastProgress = -1;
    /**
     * Stays -1 until the first download starts and keeps the last task id afterwards;
     * cancelDownload relies on isDownloading to avoid pausing a finished task.
     */
    private static int downloadId = -1;

    /**
     * 安装apk
     *
     * @param apkFile apk文件
     */
    public static void startInstall(final File apkFile) {
        // A null or absent file sends type 3 to JS and launches nothing.
        Logger.info(TAG, "startInstall()");
        try {
            if (apkFile == null || !apkFile.exists()) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.putOpt("type", INSTALL_FILE_NOT_EXIST);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callBack(jsonObject);
                return;
            }
            Logger.info(TAG, "startInstall() start install ~ ~ ~ " + apkFile.getPath());
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(GlobalContext.getContext(), GlobalContext.getContext().getPackageName() + ".fileprovider", apkFile);
                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an activity.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                GlobalContext.getContext().startActivity(installIntent);
            } else {
                installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                GlobalContext.getContext().startActivity(installIntent);
            }
        } catch (Exception e) {
    	    // Failures here, such as an unconfigured FileProvider path or no installer activity,
    	    // are only logged; JS receives no event.
    	    Logger.info(TAG, "startInstall() exception = ", e);
        }

    }

    /**
     * 下载apk并安装
     *
     * @param url
     * @param md5
     * @param isAutoInstall 下载完是否自动安装
     */

    public static void downloadApk(final String url,final String md5, boolean isAutoInstall) {
        UpdateApk.isAutoInstall = isAutoInstall;
        if (isDownloading) {
            Logger.info(TAG, "apk isDownloading......do not repeat the operation ");
            return;
        }
        if (TextUtils.isEmpty(url)) {
            Logger.info(TAG, "url is empty");
            return;
        }
        // Creates the directory if needed; the path is returned even if creation failed.
        String downloadPath = isExistDir(APK_DIR);
        // The file name is the URL's last path segment, so two URLs ending in the same name share
        // one local file.
        final File apkFile = new File(downloadPath, getNameFromUrl(url));
        Logger.info(TAG, "downloadApk path =" + apkFile.getPath() + "  isAutoInstall=" + UpdateApk.isAutoInstall);
        // Reuse path: a matching MD5 reports success without downloading, installing first if
        // requested; an empty md5 or a mismatch falls through to a fresh download.
        if (apkFile.exists()) {
            final String localMd5 = getMd5(apkFile);
            Logger.info(TAG, "file exists and localMd5=" + localMd5 + "  remoteMd5=" + md5);
            if (!TextUtils.isEmpty(md5) && md5.equals(localMd5)) {
                Logger.info(TAG, "md5 right");
                if (UpdateApk.isAutoInstall) {
                    Logger.info(TAG, "isAutoInstall = true");
                    startInstall(apkFile);
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.putOpt("type", DOWNLOAD_SUCCESS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callBack(jsonObject);
                return;
            }
            Logger.info(TAG, "md5 not match 1");
        }
        Logger.info(TAG, "start download ....isAutoInstall=" + UpdateApk.isAutoInstall);
        // Set before the task is created so that a call arriving during setup is refused.
        isDownloading = true;
        downloadId = ABCFileDownloader.downloadApk(url, downloadPath,
                getNameFromUrl(url), false, 500).a(new a_2() {
            @Override
            public void onCancel(String taskId) {
                isDownloading = false;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.putOpt("type", DOWNLOAD_CANCEL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callBack(jsonObject);
            }
        }).a(new c_2() {
            @Override
            public void onPause(String taskId) {
                // A pause also reports type 4, so JS cannot tell it from a cancel; this is the
                // path cancelDownload triggers.
                isDownloading = false;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.putOpt("type", DOWNLOAD_CANCEL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callBack(jsonObject);
            }
        }).a(new e_2() {
            @Override
            public void onStartOrResume(String taskId) {
                //  下载任务开始
                isDownloading = true;
            }
        }).a(new d_2() {
            @Override
            public void onProgress(Progress progress) {
                // Only a changed progress value is forwarded, limiting GL-thread callbacks to one
                // per distinct value.
                if (lastProgress != progress.progress) {
                    lastProgress = progress.progress;
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.putOpt("type", DOWNLOAD_PROGRESS);
                        jsonObject.putOpt("progress", lastProgress);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callBack(jsonObject);
                }
            }
        }).a(new b_2() {
            @Override
            public void onDownloadComplete(String taskId, File file, String dir) {
                // Success goes to JS before the MD5 check, so JS sees type 2 even when the install
                // is then refused for a mismatch.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.putOpt("type", DOWNLOAD_SUCCESS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callBack(jsonObject);
                // Without auto-install the downloaded file's MD5 is never checked here;
                // tryInstallApk checks it later.
                if (UpdateApk.isAutoInstall) {
                    final String localMd5 = getMd5(file);
                    Logger.info(TAG, "localMd5=" + localMd5 + "  remoteMd5=" + md5);
                    if (!TextUtils.isEmpty(md5) && md5.equals(localMd5)) {
                        startInstall(file);
                    } else {
                        ToastUtils.showToast("Apk文件异常,请到应用市场重新下载");
                    }
                }
                // Cleared only after the install has been launched, so a new download cannot start
                // during the MD5 computation.
                isDownloading = false;
            }

            @Override
            public void onError(com.downloader.Error e, String taskId) {
                // Errors report type 0 and free the guard so the download can be retried.
                isDownloading = false;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.putOpt("type", DOWNLOAD_FAILED);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                callBack(jsonObject);
            }
        });

    }

    /**
     * 本地已有md5一致的apk时直接安装
     *
     * @param url
     */
    public static void tryInstallApk(String url, String md5) {
        // Never downloads and never calls back to JS; missing or mismatched files only produce a
        // toast.
        if (TextUtils.isEmpty(url)) {
            Logger.info(TAG, " url is empty");
            return;
        }
        String downloadPath = isExistDir(APK_DIR);
        File apkFile = new File(downloadPath, getNameFromUrl(url));
        Logger.info(TAG, "tryInstallApk path =" + apkFile.getPath());
        if (apkFile.exists()) {
            final String localMd5 = getMd5(apkFile);
            Logger.info(TAG, " file exists and localMd5=" + localMd5 + "  remoteMd5=" + md5);
            if (!TextUtils.isEmpty(md5) && md5.equals(localMd5)) {
                Logger.info(TAG, "md5 right then install.");
                startInstall(apkFile);
            } else {
                ToastUtils.showToast("Apk文件异常,请到应用市场重新下载");
                Logger.info(TAG, " md5 not match ");
            }
        } else {
            ToastUtils.showToast("Apk文件不存在");
        }
    }

    /**
     * 取消下载
     */
    public static void cancelDownload() {
        // Has effect only while a download has been started. The resulting pause reaches
        // JS as type 4.
        if (downloadId != -1 && isDownloading) {
            ABCFileDownloader.pauseDownload(downloadId);
        }
    }

    /**
     * 在wifi下下载
     *
     * @param url
     */
    public static void downloadApkOnWifi(String url, String md5) {
        // Without Wi-Fi nothing happens and JS gets no event; downloads started here never
        // auto-install.
        if (NetworkUtils.isWifiConnected(GlobalContext.getContext())) {
            Logger.info(TAG, "downloadApkOnWifi() URL=" + url);
            downloadApk(url, md5, false);
        } else {
            Logger.info(TAG, "downloadApkOnWifi() isWifiConnected=false");
        }
    }

    private static String isExistDir(String saveDir) {
        try {
            File downloadFile = new File(saveDir);
            if (!downloadFile.exists()) {
                downloadFile.mkdirs();
            }
        } catch (Exception e) {
            Logger.error(TAG, "");
        }
        return saveDir;
    }

    /**
     * 从下载连接中解析出文件名
     */
    private static String getNameFromUrl(String url) {
        // When there is no slash, lastIndexOf gives -1, so the whole string becomes the name; for
        // "a/b/game.apk" the result is "game.apk".
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * js 回调,在GL线程中执行
     *
     * @param jsonObject
     */
    private static void callBack(final JSONObject jsonObject) {
        // evalString must run on the GL thread. The JSON sits inside single quotes, and the
        // payloads here hold only integers, so no quote ends that JS literal early.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("DownloadApk.onEventNotify('" + String.valueOf(jsonObject) + "')");
            }
        });
    }

    /**
     * Returns "" on any exception or OutOfMemoryError, so an unreadable file never equals a
     * non-empty expected MD5 and is treated as a mismatch.
     */
    public static String getMd5(File file) {
        String value = "";
        FileInputStream in = null;
        byte[] buffer = new byte[2048];
        int length = -1;
        try {
            in = new FileInputStream(file);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            while ((length = in.read(buffer)) > 0) {
                md5.update(buffer, 0, length);
            }
            value = toHexString(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            System.gc();
            Logger.info(TAG, "OutOfMemoryError error =", error);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * Writes two lowercase hex digits per byte, so a 16-byte MD5 yields 32 characters; callers
     * compare with equals, so an uppercase expected hash never matches.
     */
    private static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        String md5 = formatter.toString();
        formatter.close();
        return md5;
    }

}
