/*
 * Thin static front end that forwards to SdkCore and SdkHelper, with a class initializer that
 * loads the native library so the native method can bind. Loading first tries the system library
 * name. If that throws, it asks BeaconReport, found by reflection, for a file path and loads that
 * instead, and any failure there is only printed. init sets the debug mode before calling
 * SdkCore.init, and the other public methods forward directly.
 */
package com.tencent.qmsp.sdk.u;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.qmsp.sdk.base.SdkHelper;
import com.tencent.qmsp.sdk.base.SdkRequest;
import com.tencent.qmsp.sdk.core.SdkCore;

import java.lang.reflect.Method;

public class U {
    static {
        // Runs once, when the class is first used. A missing library throws UnsatisfiedLinkError,
        // which is a Throwable, so it is caught here and falls back instead of failing class
        // initialization.
        try {
            System.loadLibrary("qmp");
        } catch (Throwable e) {
            e.printStackTrace();
            // 回退：从BeaconReport提供的路径加载so
            loadNativeLibrary();
        }
    }

    public static int init(Context context, String qua, String qimei, String debugKey, String releaseKey,
                           boolean isDebugMode) {
        // The debug mode is set first, so it is already in place when SdkCore.init runs.
        SdkCore.setDebugMode(isDebugMode);
        return SdkCore.init(context, qua, qimei, debugKey, releaseKey);
    }

    public static String getSdkInfo(Context context) {
        return SdkHelper.getSdkInfo(context, null, 0);
    }

    public static native String a(Context context, int caller, Activity activity, String arg);

    public static void stop() {
        SdkCore.stop();
    }

    public static void setFlags(Context context, boolean cleanTypeB, boolean cleanTables) {
        SdkHelper.setFlags(context, cleanTypeB, cleanTables);
    }

    /**
     * @param request 请求参数
     */
    public static void process(SdkRequest request) {
        new SdkHelper().process(request);
    }

    public static boolean isReady() {
        return SdkCore.isReady();
    }

    private static boolean loadNativeLibrary() {
        boolean isSuccess = false;
        String path = findSoPath();
        try {
            // A null path (the reflection failed) or an empty path skips System.load and leaves
            // the result false.
            if (!TextUtils.isEmpty(path)) {
                System.load(path);
                isSuccess = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    private static String findSoPath() {
        String path = null;
        try {
            Class<?> clazz = Class.forName("com.tencent.beacon.event.open.BeaconReport");
            Method method = clazz.getDeclaredMethod("getSoPath");
            // getSoPath is static, so invoke gets a null receiver. A missing class or method lands
            // in the catch and leaves path null.
            path = (String) method.invoke(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return path;
    }
}
