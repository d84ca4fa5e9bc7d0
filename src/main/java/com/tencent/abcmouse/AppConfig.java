/*
 * Holds static app configuration read at startup: version data from the package manager and a
 * channel id from the qua.ini asset. init must run before the getters, which until then return
 * null or empty strings. init splits the version name and then calls initQUA, which reads the
 * channel and builds the QUA, full version and release version strings from these pieces.
 * searchQua updates the channel line by line and keeps the default when no usable line is found.
 */
package com.tencent.abcmouse;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.mta.MTAReportUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppConfig {
    private static Context mContext;

    public static final int APP_ID = 1000469;
    private static int mVersionCode;
    private static String mVersionId;

    public final static String ABC_BUNDLE_APP_ID_RELEASE = "36";

    public final static String TINY_COCOS_FIX_APP_ID_DEBUG = "35";//debug appId

    public final static String TINY_COCOS_FIX_APP_ID_RELEASE = "36";

    public final static String HTTP_DNS_KEY = "YOUR_HTTP_DNS_KEY";

    /**
     * This default channel is kept when qua.ini is missing or has no usable qua line.
     */
    private static String channelId_vertype = "YYB_D";

    public static String QUA = "";
    public static String FULL_VERSION = "";
    private static String RELEASE_VERSION = "";
    private static String versionName;
    private static String builderNumber;

    private static final String TAG = "AppConfig";

    public static void init(Context context) {
        Log.i("AppConfig_QUA", "AppConfig init() " );
        mContext = context;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mVersionCode = packageInfo.versionCode;
            int versionCode = packageInfo.versionCode;
            String versionName = packageInfo.versionName;
            mVersionId = versionName + ":" + versionCode;
            // The version name is split at its last dot: "1.2.3" gives version name "1.2" and
            // build number "3". A version name without a dot makes substring throw, and this catch
            // does not handle that exception.
            AppConfig.versionName = versionName.substring(0, versionName.lastIndexOf('.'));
            builderNumber = versionName.substring(versionName.lastIndexOf('.') + 1, versionName.length());
            initQUA(builderNumber);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package parse exception", e);
            // Only the version id gets a fallback here; the version name and build number stay
            // null.
            mVersionId = "versionId";
        }
    }

    private static void initQUA(String svnVersion) {
        try {
            // Read or parse errors are only logged and the defaults are kept, so the QUA strings
            // below are still built.
            InputStream inputStream = mContext.getResources().getAssets().open("qua.ini");
            BufferedReader quaReader = new BufferedReader(new InputStreamReader(inputStream));
            if (quaReader != null) {
                try {
                    String tempLine;
                    while ((tempLine = quaReader.readLine()) != null) {
                        // Lines of zero or one character are skipped as blank.
                        if (tempLine.length() <= 1) { //过滤掉一些空行
                            continue;
                        }
                        searchQua(tempLine);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Init qua.ini fail");
                    e.printStackTrace();
                } finally {
                    if (quaReader != null) {
                        quaReader.close();
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logThrowable(TAG, "", e);
        }

        // 初始化全局静态变量
        MTAReportUtil.INSTALL_CHANNEL = channelId_vertype;
        // With version "1.2", build "3" and channel "YYB_D", QUA is "V1_AND_ABCMOUSE_1.2_3_YYB_D",
        // FULL_VERSION is "1.2.3" and RELEASE_VERSION is "AND_ABCMOUSE_1.2_YYB".
        QUA = "V1_AND_ABCMOUSE_" + versionName + "_" + svnVersion + "_" + channelId_vertype;
        FULL_VERSION = versionName + "." + svnVersion;
        Log.d(TAG, "QUA:" + QUA);
        RELEASE_VERSION = "AND_ABCMOUSE_" + versionName;
        if (channelId_vertype.startsWith("RDM")) {
            RELEASE_VERSION += "_RDM";
        }
        if (channelId_vertype.startsWith("YYB")) {
            RELEASE_VERSION += "_YYB";
        }
    }

    /**
     * A line such as "qua=YYB_D" sets the channel to "YYB_D". A later matching line overrides an
     * earlier one, and an empty value leaves the channel unchanged.
     */
    private static void searchQua(String text) {
        if (text != null) {
            int pos = text.indexOf("qua=");

            if (pos >= 0) {
                String channel = text.substring("qua=".length()).trim();

                if (!TextUtils.isEmpty(channel)) {
                    channelId_vertype = channel;
                }
            }
        }
    }

    public static String getReleaseVersion() {
        return RELEASE_VERSION;
    }

    public static String getBuildNumber() {
        return builderNumber;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static String getFullVersion() {
        return FULL_VERSION;
    }

    public static String getQUA() {
        return QUA;
    }
    
    public static String getVersionId() {
        return mVersionId;
    }

    public static int getVersionCode() {
        return mVersionCode;
    }

    public static Context context() {
        return mContext;
    }

    public static String getChannelIdVertype() {
        return channelId_vertype;
    }
}
