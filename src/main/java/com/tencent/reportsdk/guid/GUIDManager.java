/*
 * Supplies a device ID and per-event sequence IDs. The device ID is read from a file on external
 * storage or, when that file is absent, produced by the native library and written to the file; it
 * is then cached in a static field once it is non-empty. init must be called with the Application
 * first, and until then getDeviceID returns an empty string. Sequence IDs join the current time,
 * that device ID and a process-wide counter.
 */
package com.tencent.reportsdk.guid;

import android.app.Application;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.tencent.reportsdk.log.OEDReportLog;
import com.tencent.reportsdk.utils.FileUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class GUIDManager {

    private final static String TAG = "GUIDManager";

    private static AtomicLong sIndex = new AtomicLong(0);

    private boolean hasReportCheckPermission;

    private static boolean sSoLoaded;

    static {
        sSoLoaded = false;
        // Any Throwable from loading, such as a missing library, is caught so the class still
        // loads; generateGUID then returns an empty string.
        try {
            System.loadLibrary("report-guid-lib");
            sSoLoaded = true;
        } catch (Throwable e) {
            sSoLoaded = false;
        }
    }

    private static Application sApplication;
    private static String deviceID;

    public static GUIDManager instance;

    private static GUIDManager getInstance() {
        if (instance == null) {
            synchronized (GUIDManager.class) {
                if (instance == null) {
                    instance = new GUIDManager();
                }
            }
        }
        return instance;
    }

    public static void init(Application app) {
        sApplication = app;
    }

    public static String getDeviceID() {
        if (sApplication == null) {
            OEDReportLog.e(TAG, "getDeviceID Application == null");
            return "";
        }
        // The ID is cached only when non-empty, so a missing permission or a failed generation is
        // tried again on the next call.
        if (TextUtils.isEmpty(deviceID)) {
            deviceID = getInstance().getGUID2(sApplication).trim();
        }
        return deviceID.trim();
    }

    public static String getSeqID() {
        // For example, time 1000, device ID "ab" and a counter reaching 1 give "1000ab1"; the
        // counter keeps IDs distinct within one millisecond.
        return (System.currentTimeMillis() + getDeviceID() + sIndex.incrementAndGet()).trim();
    }

    /**
     * GUID 生成逻辑：
     * 首先进行权限检查，若 读SD卡 & 写SD卡 权限都没有，记录权限错误日志并返回空串
     * 若 SD 卡存在 .oed_report_device_id 文件，直接读取返回
     * 若 SD 卡不存在 .oed_report_device_id 文件，调用 native 方法计算 GUID， 保存 .oed_report_device_id
     */
    private String getGUID2(Application context) {
        String fileName = "/sdcard/.oed_report_device_id";
        String guid;

        if (!checkPermissionGranted(context)) {
            reportCheckPermission();
            return "";
        }
        if (FileUtil.isFileExists(fileName)) {
            guid = FileUtil.getFileContent(new File(fileName));
        } else {
            guid = generateGUID();
            if (!TextUtils.isEmpty(guid)) {
                FileUtil.saveFile(fileName, guid);
            }
        }
        return guid;
    }

    private void reportCheckPermission() {
        // Logs the permission error only once per instance, and getInstance keeps a single
        // instance.
        if (!hasReportCheckPermission) {
            hasReportCheckPermission = true;
            OEDReportLog.e(TAG, "checkPermissionGranted EXTERNAL_STORAGE false");
        }
    }

    private boolean checkPermissionGranted(Application ctx) {
        // A result of 0 is PackageManager.PERMISSION_GRANTED, and either permission alone is
        // enough to pass.
        return ContextCompat.checkSelfPermission(ctx, "android.permission.WRITE_EXTERNAL_STORAGE") == 0
                || ContextCompat.checkSelfPermission(ctx, "android.permission.READ_EXTERNAL_STORAGE") == 0;
    }


    //native 对象地址
    private long mNativeAddress = 0;

    private String generateGUID() {
        if (!sSoLoaded) {
            return "";
        }
        // The native object is released and the address reset after each use, so every call starts
        // with a new one.
        if (mNativeAddress == 0) {
            mNativeAddress = nativeInit();
        }
        String guid = nativeGenerateGUID(mNativeAddress);
        nativeRelease(mNativeAddress);
        mNativeAddress = 0;
        return TextUtils.isEmpty(guid) ? "" : guid;
    }

    private native long nativeInit();

    private native String nativeGenerateGUID(long address);

    private native void nativeRelease(long address);
}
