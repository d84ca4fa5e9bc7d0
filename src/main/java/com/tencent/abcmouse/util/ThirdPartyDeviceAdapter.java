/*
 * Recognises a handful of host devices from build fields, a system property and a device value
 * from AppUtils, and turns them into feature switches. Each capability method ORs a fixed subset
 * of the device checks, so supporting a new device means adding its check to every switch it
 * should affect. It also holds a static voice-service handle that callers set and read.
 */
package com.tencent.abcmouse.util;

import android.os.Build;

import com.ktcp.aiagent.device.aidl.IDeviceVoiceServiceAidl;

public class ThirdPartyDeviceAdapter {
    /**
     * Cached product name; the fallback "no" is non-empty, so after the first read the property is
     * not fetched again.
     */
    private static String mDingDang = null;

    /**
     * Cached device value; its fallback is "", which the check treats as not cached, so on a
     * device without the value it is read again on every call.
     */
    private static String mMengZhuangYuan = null;

    private static IDeviceVoiceServiceAidl DingdangService = null;

    public static boolean isDingDang() {
        // Both null and "" count as not yet read.
        if ((mDingDang == null) || mDingDang.equals("")) {
            mDingDang = AppUtils.getSystemProperty("persist.build.tencent.productname", "no");
        }

        return mDingDang.equals("dingdang_915");
    }

    private static boolean isMengZhuangYuan() {
        if ((mMengZhuangYuan == null) || mMengZhuangYuan.equals("")) {
            mMengZhuangYuan = AppUtils.get(GlobalContext.getContext(), "device", "");
        }

        return mMengZhuangYuan.equals("rk3399-nextclass");
    }

    private static boolean isYYD_ROBO() {
        return (Build.BRAND != null) && Build.BRAND.equals("YYD");
    }

    public static boolean isXiaomiXiaoAi() {
        // A null model returns false before any equals runs; otherwise the model is compared with
        // both values.
        return (DeviceUtils.getDeviceModel() != null) && (DeviceUtils.getDeviceModel().equals("X08A")
                || DeviceUtils.getDeviceModel().equals("X08C"));
    }

    public static boolean isXiaoDu() {
        return (Build.DISPLAY != null) && Build.DISPLAY.startsWith("DuerShow_");
    }

    public static IDeviceVoiceServiceAidl getDingdangService() {
        return DingdangService;
    }

    /**
     * Plain static field with no locking; readers get null until something sets it.
     */
    public static void setDingdangService(IDeviceVoiceServiceAidl deviceVoiceService) {
        DingdangService = deviceVoiceService;
    }

    public static boolean isThirdPartyDevice() {
        return isDingDang() || isMengZhuangYuan() || isYYD_ROBO() || isXiaomiXiaoAi() || isXiaoDu();
    }

    /**
     * Uses the same device set as isThirdPartyDevice.
     */
    public static boolean IsLandscapeCameraOnBobbleHead() {
        return isDingDang() || isMengZhuangYuan() || isYYD_ROBO() || isXiaomiXiaoAi() || isXiaoDu();
    }

    public static boolean IsDisableSwitchCameraOnBobbleHead() {
        return isDingDang() || isYYD_ROBO() || isXiaomiXiaoAi() || isXiaoDu();
    }

    public static boolean isDisableRotationTipOnBobbleHead() {
        return isYYD_ROBO() || isXiaomiXiaoAi() || isXiaoDu();
    }

    public static boolean isDisableRotationOnBobbleHead() {
        return isYYD_ROBO();
    }

    public static boolean isDisableOrientationOperateOnBobbleHead() {
        return isDingDang() || isXiaomiXiaoAi() || isXiaoDu();
    }

    public static boolean isHandleRearCameraOnBobbleHead() {
        return isYYD_ROBO();
    }

    public static boolean isUseCamera12OnBobbleHead() {
        return isDingDang() || isMengZhuangYuan() || isYYD_ROBO() || isXiaomiXiaoAi() || isXiaoDu();
    }

    public static boolean isSetDisplayOrientationOnBobbleHead() {
        return isDingDang();
    }

    public static boolean isDisableMessage() {
        return isDingDang() || isXiaomiXiaoAi() || isXiaoDu();
    }

    public static boolean isDisablePermissionConfirmView() {
        return isDingDang() || isXiaomiXiaoAi() || isXiaoDu();
    }

    public static boolean isDisableQQLogin() {
        return isDingDang() || isXiaomiXiaoAi() || isXiaoDu();
    }

    public static boolean isDisableBatteryTips() {
        return isDingDang() || isXiaomiXiaoAi() || isXiaoDu();
    }

    public static boolean isDisableKingCard() {
        return isDingDang() || isXiaomiXiaoAi() || isXiaoDu();
    }

    public static boolean isDisableShare() {
        return isXiaomiXiaoAi() || isXiaoDu();
    }

    public static boolean isDisableThinking() {
        return isXiaoDu();
    }

    public static boolean isDisableUpdateApk() {
        return isXiaoDu();
    }
}
