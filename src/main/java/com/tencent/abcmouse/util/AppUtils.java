/*
 * Static helpers for this app's package data and process name, for checking installed apps, device
 * maker and capabilities, system properties and overlay permission, and for launching another app
 * or an app market page. Methods are independent of each other except through PROCESS_NAME, which
 * getCurrentProcessName fills on its first match and which isInMainProcess and isUnityProcess read
 * through it. Several helpers reach android.os.SystemProperties or AppOpsManager by reflection and
 * return a default or false when that throws.
 */
package com.tencent.abcmouse.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.tencent.abcmouse.account.qq.QQManager;
import com.tencent.abcmouse.account.wechat.WxManager;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppUtils {
    private static final String TAG = "AppUtils";

    /**
     * goAPPMarket pins the market intent to the first resolved activity whose package matches one
     * of these, compared case-insensitively; the order of resolved activities decides the winner,
     * not the order here.
     */
    public static final String[] MARKETPACKAGES = {"com.tencent.android.qqdownloader", "com.xiaomi.market",
            "com.huawei.appmarket", "com.oppo.market", "com.bbk.appstore",
            "com.baidu.appsearch", "com.wandoujia.phoenix2", "com.qihoo.appstore", "com.hiapk.marketpho", "cn.goapk.market"};

    /**
     * 读取安装包的信息
     *
     * @param context Context
     * @param apkPath 安装包路径
     * @return PackageInfo
     */
    public static PackageInfo getPackageInfo(Context context, String apkPath) {
        // Reads an APK file on disk rather than an installed package, asking for its activities
        // and services.
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
    }

    public static String getVersionName(Context context) {
        // Returns an empty string when the package lookup fails.
        String ret = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            ret = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "", e);
        }
        return ret;
    }

    public static String getPackageName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            String packageName = info.packageName;
            // Falls back to the fixed name when the lookup fails or yields an empty package name.
            if (!TextUtils.isEmpty(packageName)) {
                return packageName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "", e);
        }
        return "com.default.app.name"; //如果有错误，随便取个名字
    }

    public static String getAppName(Context context) {
        String appName = "default_app_name";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            String packageName = info.packageName;
            if (!TextUtils.isEmpty(packageName)) {
                // The regex escapes the dot, so "com.example.app" becomes "com_example_app"; the
                // default name is kept on failure.
                appName = packageName.replaceAll("\\.", "_");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "", e);
        }
        return appName;
    }

    public static int getVersionCode(Context context) {
        // Returns 1 when the package lookup fails.
        int ret = 1;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            ret = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "", e);
        }
        return ret;
    }

    public static boolean isInMainProcess(Application app) {
        // If the current process name cannot be found, getCurrentProcessName returns null and
        // equals gives false.
        return app.getApplicationInfo().processName.equals(getCurrentProcessName(app));
    }

    /**
     * Cache for getCurrentProcessName; set only after a pid match, so a null result is not stored
     * and the next call scans again.
     */
    private static String PROCESS_NAME = null;

    /**
     * 获取当前进程的名字
     *
     * @param application Application
     * @return String
     */
    public static String getCurrentProcessName(Application application) {
        int pid = android.os.Process.myPid();
        if (TextUtils.isEmpty(PROCESS_NAME)) {
            ActivityManager mActivityManager = (ActivityManager) application.getSystemService
                    (Context.ACTIVITY_SERVICE);
            // Scans the running processes for this process's pid and stores the first matching
            // name.
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                    .getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    PROCESS_NAME = appProcess.processName;
                    return PROCESS_NAME;
                }
            }
            // Reached when no running process has this pid; nothing is cached in that case.
            return null;
        } else {
            return PROCESS_NAME;
        }

    }

    /**
     * 判断当前是否是unity进程
     */
    public static boolean isUnityProcess(Application application) {
        boolean ret = false;
        String processname = getCurrentProcessName(application);
        if (!TextUtils.isEmpty(processname)) {
            // True for names containing ":unity", such as "pkg:unity"; a null or empty name gives
            // false.
            if (processname.contains(":unity")) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 判断app是否安装
     *
     * @param bundleId 安卓包名
     */
    public static boolean isInstalledApp(String bundleId) {
        boolean isInstalled = false;
        // The do-while(false) serves as a block that each break leaves early, landing on the
        // single return.
        do {
            if (bundleId == null || bundleId.isEmpty()) {
                break;
            }

            // WeChat and QQ are answered by their managers rather than by the installed package
            // list.
            if ("com.tencent.mm".equals(bundleId)) {
                isInstalled = WxManager.isWxAvailable();
                break;
            } else if ("com.tencent.mobileqq".equals(bundleId)) {
                isInstalled = QQManager.isQQAvailable();
                break;
            }

            // Uses the context held by Cocos2dxActivity rather than one passed in.
            PackageManager packageManager = Cocos2dxActivity.getContext().getPackageManager();
            List<PackageInfo> list = packageManager.getInstalledPackages(0);
            if (list == null) {
                break;
            }
            // Exact, case-sensitive package name match; stops at the first hit.
            for (int i = 0; i < list.size(); i++) {
                PackageInfo packageInfo = list.get(i);
                if (packageInfo.packageName.equals(bundleId)) {
                    isInstalled = true;
                    break;
                }
            }

        } while (false);

        return isInstalled;
    }

    public static boolean goAPPMarket(String packagename, Activity activity) {
        // Returns true only after starting an activity; false for a null activity, a null package
        // manager, no handler for the market URI, or a single handler that is com.android.vending.
        if (activity != null) {
            Uri uri = Uri.parse("market://details?id=" + packagename);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory("android.intent.category.DEFAULT");
            PackageManager pm = activity.getPackageManager();
            if (pm != null) {
                List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
                if (infos == null || infos.size() == 0) {
                    return false;
                }

                // With exactly one handler and it being com.android.vending, returns false instead
                // of opening it.
                if (null != infos && 1 == infos.size()) {
                    ResolveInfo info = infos.get(0);
                    if (null != info && null != info.activityInfo) {
                        if ("com.android.vending".equalsIgnoreCase(info.activityInfo.packageName)) {
                            return false;
                        }
                    }
                }

                // 只使用已知应用市场的包名，没有匹配则不指定
                String packageName = "";
                // The labeled break leaves both loops at the first resolved activity whose package
                // appears in MARKETPACKAGES.
                OUT:
                for (ResolveInfo info : infos) {
                    if (null != info && null != info.activityInfo) {
                        for (String name : AppUtils.MARKETPACKAGES) {
                            if (name.equalsIgnoreCase(info.activityInfo.packageName)) {
                                packageName = info.activityInfo.packageName;
                                break OUT;
                            }
                        }
                    }
                }

                // With no known market matched the intent stays unpinned, so the system resolves
                // it among all handlers.
                if (!TextUtils.isEmpty(packageName)) {
                    intent.setPackage(packageName);
                }

                // NEW_TASK is added before starting the activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    public static boolean isTouchInView(View view, int touchX, int touchY){
        // Compares in screen coordinates with inclusive edges: a view at (100, 200) measuring 50
        // by 30 accepts x from 100 to 150 and y from 200 to 230.
        int[] viewPosition = new int[2];
        view.getLocationOnScreen(viewPosition);
        int viewStartLeft = viewPosition[0];
        int viewStartTop = viewPosition[1];

        int viewEndLeft = viewStartLeft + view.getMeasuredWidth();
        int viewEndTop = viewStartTop + view.getMeasuredHeight();

        Logger.info(TAG, "isTouchPointInView " + touchX + " " + touchY + " "+ viewStartTop + " " + viewEndTop + " " + viewStartLeft + " " + viewEndLeft);

        return (touchY >= viewStartTop && touchY <= viewEndTop
                && touchX >= viewStartLeft && touchX <= viewEndLeft);
    }

    /**
     * 识别是不是MIUI拿个系统
     *
     * @return true为MIUI
     */
    public static boolean isMIUIPushSupported() {
        boolean isMIUI = false;
        // True for a manufacturer containing "xiaomi" on API 19 (KITKAT) or later; any other maker
        // gives false.
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        if (manufacturer.contains("xiaomi")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                isMIUI = false;
            } else {
                isMIUI = true;
            }
        }
        return isMIUI;
    }

    public static boolean isNougat() {
        // Default "25" applies when the remote config under GlobalComm and CloseRecommendApis is
        // absent.
        String closeConfig = "25"; //默认对7.1 关闭

        closeConfig = ABCWnsConfigParser.getStringConfig("GlobalComm", "CloseRecommendApis", closeConfig);
        // Substring check: with config "25,oppo", SDK_INT 25 gives true, and otherwise a lowercase
        // manufacturer of "oppo" gives true.
        boolean closeAll = closeConfig.contains(Build.VERSION.SDK_INT + "");

        if (!closeAll) {
            closeAll = closeConfig.contains(Build.MANUFACTURER.toLowerCase());
        }

        Logger.warn(TAG, "isNougat " + closeAll);
        return closeAll;
    }

    public static boolean isVivo() {
        return Build.MANUFACTURER.toLowerCase().contains("vivo");
    }

    public static boolean isVivoPushSupported(Context context) {

        // Gives the same answer as isVivo; the context is not consulted.
        return isVivo();

    }

    public static boolean isHuaWeiPushSupported() {
        // Needs both a Huawei manufacturer and an EMUI API level above 9.
        return isHuaWeiPhone() && isEMUIVersionSupported();
    }

    public static boolean isHuaWeiPhone() {
        return Build.MANUFACTURER.toLowerCase().contains("huawei");
    }

    private static boolean isEMUIVersionSupported() {
        // Stays 0 when the reflective read or parseInt throws, for example on an empty property,
        // which makes the check false.
        int version = 0;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            String apiLevel = (String) get.invoke(c, "ro.build.hw_emui_api_level");

            version = Integer.parseInt(apiLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A level of "10" passes and "9" fails.
        if (version > 9) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isOppoPushSupported(Context context) {
        if (Build.MANUFACTURER.toLowerCase().contains("oppo")) {
            // Strictly above KITKAT, so API 20 and later pass, while isMIUIPushSupported accepts
            // KITKAT itself.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public static boolean isTabletDevice(Context context)
    {
        if (context == null)
        {
            return false;
        }
        // Masks the size bits and compares with LARGE, so LARGE and XLARGE screens both count as
        // tablets.
        return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public static boolean isTVDevice(Context context) {
        if (null != context) {
            // True only for the television mode type; a null context gives false.
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        }else{
            return false;
        }
        return false;
    }

    /**
     * Loads SystemProperties through the context's class loader and calls get with key and
     * default; IllegalArgumentException is rethrown while any other failure quietly returns
     * defaultValue.
     */
    public static String get(Context context, String key, String defaultValue) throws IllegalArgumentException {
        String value = defaultValue;
        try {
            Class c = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = c.getMethod("get", new Class[]{String.class, String.class});
            value = (String) (get.invoke(c, new Object[]{new String(key), new String(defaultValue)}));
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Same lookup by Class.forName without a context; any failure is printed and defaultValue
     * returned.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> cl = Class.forName("android.os.SystemProperties");
            Method method = cl.getMethod("get", String.class, String.class);
            value = (String) method.invoke(cl, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String getCurrentThreadCount() {
        // Path is built from this process's own pid.
        String path = "/proc/" + android.os.Process.myPid() + "/status";
        if (!TextUtils.isEmpty(path)) {
            RandomAccessFile memoryFile = null;
            try {
                memoryFile = new RandomAccessFile(path, "r");
                String temp;
                StringBuilder sb = new StringBuilder();
                // Returns the first line containing "Threads" plus CRLF, such as
                // "Threads:\t42\r\n"; an empty string if none is found, and null only when opening
                // or reading fails.
                while ((temp = memoryFile.readLine()) != null) {
                    if (temp.contains("Threads")) {
                        sb.append(temp).append("\r\n");
                        break;
                    }
                }
                return sb.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on the return path as well as after an exception, so the file is closed
                // either way.
                if (memoryFile != null) {
                    try {
                        memoryFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    public static boolean isApkDebugable(Context context) {
        boolean isDebugable = false;
        try {

            // Bitwise test of FLAG_DEBUGGABLE in the application flags.
            isDebugable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
        return isDebugable;
    }

    /**
     * 是否允许系统弹出窗口
     */
    public static boolean checkFloatWindowPermission() {
        // API 23 and later ask Settings.canDrawOverlays, API 19 to 22 go through checkOps, and
        // anything older is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(GlobalContext.getContext());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return checkOps();
        } else {
            return true;
        }
    }

    /**
     * Reads Context.APP_OPS_SERVICE and AppOpsManager.MODE_ALLOWED reflectively, fetches the
     * AppOpsManager and calls checkOp with op 24; any reflection failure gives false.
     */
    private static boolean checkOps() {
        try {
            Class clazz = Class.forName("android.content.Context");
            Field opsServiceField = clazz.getDeclaredField("APP_OPS_SERVICE");
            opsServiceField.setAccessible(true);
            Object obj = opsServiceField.get(clazz);
            // A field value that is not a String gives false.
            if (!(obj instanceof String)) return false;
            String opsService = (String) obj;

            obj = clazz.getMethod("getSystemService", String.class).invoke(GlobalContext.getContext(), opsService);

            clazz = Class.forName("android.app.AppOpsManager");
            Field modeAllowedField = clazz.getDeclaredField("MODE_ALLOWED");
            modeAllowedField.setAccessible(true);

            int modeAllowed = modeAllowedField.getInt(clazz);
            Method getMode = clazz.getMethod("checkOp", new Class[] {int.class, int.class, String.class});
            // Checks the op for the calling uid and this package and compares the mode with
            // MODE_ALLOWED.
            int mode = ((Integer) getMode.invoke(obj, 24, Binder.getCallingUid(), GlobalContext.getContext().getPackageName())).intValue();
            return modeAllowed == mode;
        } catch (Exception ignored) {
            // ignored
        }
        return false;
    }

    /**
     * 启动包名所对应的应用
     * @param context
     * @param packageName
     * @return
     */
    public static boolean doStartApplicationWithPackageName(Context context, String packageName) {

        // Returns false when the package is not installed, when no launcher activity resolves for
        // it, or when startActivity throws.
        boolean isStartSuccess = false;
        // 通过包名获取此APP的信息
        PackageInfo packageinfo = null;
        try {
            packageinfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageinfo == null) {
            return isStartSuccess;
        }

        // 创建一个类别为CATEGORY_LAUNCHER的该包名的Intent
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageinfo.packageName);

        // 通过getPackageManager()的queryIntentActivities方法遍历
        List<ResolveInfo> resolveinfoList = context.getPackageManager()
                .queryIntentActivities(resolveIntent, 0);

        // Takes the first launcher activity resolved for the package.
        ResolveInfo resolveinfo = resolveinfoList.isEmpty() ? null : resolveinfoList.iterator().next();
        if (resolveinfo != null) {
            // packagename = 参数packname
            String className = resolveinfo.activityInfo.packageName;
            // 这个就是我们要找的该APP的LAUNCHER的Activity[组织形式：packagename.mainActivityname]
            String livemallClass = resolveinfo.activityInfo.name;

            // LAUNCHER Intent
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // 设置ComponentName参数1:packagename参数2:MainActivity路径
            ComponentName cn = new ComponentName(className, livemallClass);
            // An explicit component makes the intent start that one activity.
            intent.setComponent(cn);
            try {
                context.startActivity(intent);
                isStartSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return isStartSuccess;
    }

    public static void hideSystemUI(Activity base){
        // Lays content under the system bars and hides both; with IMMERSIVE, an edge swipe brings
        // the bars back and clears the hide flags, so they stay visible until this is called
        // again.
        View decorView = base.getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide navigation bar completely
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                // Hide status bar completely
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
        );
    }

}
