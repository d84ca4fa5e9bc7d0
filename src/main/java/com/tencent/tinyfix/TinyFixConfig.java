/*
 * Process-wide static settings for TinyFix: init records the identifiers passed by the host, the
 * Android SDK level and three working directories under the app's files directory. loadHotVersion
 * copies the current hot version from HotVersionManager into both version fields, and describe
 * joins the values into one comma-separated KEY:value line.
 */
package com.tencent.tinyfix;

import android.content.Context;
import android.os.Build;

import com.tencent.tinyfix.storage.HotVersionManager;

public class TinyFixConfig {

    /**
     * 当前热补丁版本
     */
    public static String hotPackVersion;

    /**
     * The same current version, under the name the app's channel reports it.
     */
    public static String cocosHotVersion;

    /**
     * 客户端版本
     */
    public static String appVersion;

    public static String appId;

    /**
     * 用户标识
     */
    public static String userId;

    /**
     * cocos版本
     */
    public static String cocosVersion;

    /**
     * tinyFix版本号
     */
    public static String tinyFixVersion = "1.0.3";

    /**
     * 平台
     */
    public static String platform = "android";

    /**
     * 平台版本
     */
    public static String platformVersion;

    /**
     * 设备型号
     */
    public static String device;

    /**
     * tinyFix工作目录
     */
    public static String tinyFixDir;

    /**
     * 补丁包下载和解压的临时工作目录
     */
    public static String tempDir;

    /**
     * 最多同时保留线上版本数量
     */
    public static int keepHotVersions = 3;

    /**
     * 生效的热更目录
     */
    public static String hotPatchDir;

    public static void init(Context context, String appId, String appVersion, String userId, String cocosVersion, String device) {
        TinyFixConfig.appId = appId;
        TinyFixConfig.appVersion = appVersion;
        TinyFixConfig.userId = userId;
        TinyFixConfig.cocosVersion = cocosVersion;
        TinyFixConfig.device = device;
        platformVersion = String.valueOf(Build.VERSION.SDK_INT);
        // With a files directory F this gives F/tinyFix, with zip and unzip paths in
        // F/tinyFix/remote-asset-temp and the live patch in F/tinyFix/remote-asset; per-version
        // folders from HotVersionManager sit directly in F/tinyFix.
        tinyFixDir = context.getFilesDir().getAbsolutePath() + "/tinyFix";
        tempDir = tinyFixDir + "/remote-asset-temp";
        hotPatchDir = tinyFixDir + "/remote-asset";
    }

    /**
     * 加载热更新版本号
     */
    public static void loadHotVersion() {
        // Yields "0" when no hot version is stored; it reads through PreferenceUtil, so
        // TinyFix.init calls it only after PreferenceUtil.init.
        hotPackVersion = HotVersionManager.getInstance().getCurrentHotVersion();
        cocosHotVersion = hotPackVersion;
    }

    /**
     * 描述环境信息
     * @return
     */
    public static String describe() {
        return "APP_ID:" + appId + ",HOT_PACK_VERSION:" + hotPackVersion + ",APP_VERSION:" + appVersion + ",DEVICE:" + device + ",USER_ID:" + userId
                + ",APP_ID:" + appId + ",COCOS_VERSION:" + cocosVersion + ",TINYFIX_VERSION:" + tinyFixVersion + ",PLATFORM:" + platform
                + ",PLATFORM_VERSION:" + platformVersion + ",HOT_PATH:" + hotPatchDir + ",KEEP_HOT_VERSIONS:" + keepHotVersions;
    }
}
