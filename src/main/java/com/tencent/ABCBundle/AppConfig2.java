package com.tencent.ABCBundle;

import android.content.Context;
import android.os.Build;

/**
 * Process-wide settings held in static fields, filled by BundleManager.init and read directly by
 * the request, storage and file classes. The directories end in "/".
 */
public class AppConfig2 {

    public static String appId;

    public static String appVersion;

    public static String cocosVersion;

    public static String platform = "android";

    public static String platformVersion;

    public static String userId;

    public static String device;

    public static String sdkVersion = "1.0.0";

    /**
     * Versions kept per bundle before the older ones are deleted.
     */
    public static int maxVersions = 3;

    public static String rootPath;

    public static String bundleZipDir;

    public static String bundleDir;

    public static void init(Context context, String appId, String appVersion, String userId, String cocosVersion, String device) {
        AppConfig2.appId = appId;
        AppConfig2.appVersion = appVersion;
        AppConfig2.userId = userId;
        AppConfig2.cocosVersion = cocosVersion;
        AppConfig2.device = device;
        platformVersion = String.valueOf(Build.VERSION.SDK_INT);
        // Under the app files dir: downloaded zips, and the unzipped bundles as <id>/<version>.
        rootPath = context.getFilesDir().getAbsolutePath() + "/ABCBundle/";
        bundleZipDir = rootPath + "zip/";
        bundleDir = rootPath + "bundle/";
    }
}
