/*
 * Gathers the fields sent with every report. App ID and platform are process-wide values, set
 * through the static setters. Model and device ID are read on each call. os, ver and device info
 * are fixed for each instance when it is built.
 */
package com.tencent.reportsdk.field;

import android.app.Application;
import android.os.Build;
import android.util.DisplayMetrics;

import com.tencent.reportsdk.guid.GUIDManager;

/**
 * 公共字段
 * <p>
 * {app_id,platform} 由 OEDReport.init 设置，{model,device_id} 取自设备；
 * {os,ver,device_info} 在每次打点时由 Application 生成
 */
public class CommonField {

    /**
     * 0 until setAppID runs; sPlatform likewise stays 0 until setPlatform.
     */
    private static volatile long sAppID;

    private static volatile int sPlatform;

    private final String mOs;

    private final String mVer;

    private final String mDeviceInfo;

    public CommonField(Application application) {
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        mOs = "Android";
        mVer = Build.VERSION.RELEASE;
        // For example, manufacturer M, model X, a 1080x2340 screen and SDK 30 give "M X 1080x2340
        // sdk30".
        mDeviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " " + metrics.widthPixels + "x"
                + metrics.heightPixels + " sdk" + Build.VERSION.SDK_INT;
    }

    public static void setAppID(long appID) {
        sAppID = appID;
    }

    public static long getAppID() {
        return sAppID;
    }

    public static void setPlatform(int platform) {
        sPlatform = platform;
    }

    public static int getPlatform() {
        return sPlatform;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceID() {
        return GUIDManager.getDeviceID();
    }

    public String getOs() {
        return mOs;
    }

    public String getVer() {
        return mVer;
    }

    public String getDeviceInfo() {
        return mDeviceInfo;
    }
}
