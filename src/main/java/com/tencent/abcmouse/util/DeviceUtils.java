package com.tencent.abcmouse.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

/**
 * Facts about the device: model, system, screen, memory and CPU. Memory figures are in MB unless
 * a name says otherwise.
 */
public class DeviceUtils {
    private static final float MB = 1024f * 1024f;
    private static String deviceId;
    private static long lastCpuTime = -1;
    private static long lastCpuSampleTime;

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The device's id for reports: the IMEI where the system still gives it to this app, else the
     * Android id; never null.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static synchronized String getDeviceIMEI() {
        if (deviceId == null) {
            Context context = GlobalContext.getContext();
            String id = null;
            try {
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                }
            } catch (RuntimeException e) {
                // refused from Android 10 on
            }
            if (TextUtils.isEmpty(id)) {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            deviceId = id == null ? "" : id;
        }
        return deviceId;
    }

    /** Total RAM in GB, rounded up (a "4 GB" device reports a little less than 4 GB). */
    public static int getTotalRam() {
        return (int) Math.ceil(memoryInfo().totalMem / (MB * 1024f));
    }

    public static int getNumOfCPUCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The share of all cores, in percent, that this process used since the previous call (the
     * first call: since the process started).
     */
    public static synchronized float getAppCpuRate() {
        long cpuTime = Process.getElapsedCpuTime();
        long now = SystemClock.elapsedRealtime();
        long since = lastCpuTime < 0 ? Process.getStartElapsedRealtime() : lastCpuSampleTime;
        float rate = now > since
                ? 100f * (cpuTime - Math.max(lastCpuTime, 0)) / (now - since) / getNumOfCPUCores() : 0f;
        lastCpuTime = cpuTime;
        lastCpuSampleTime = now;
        return rate;
    }

    /** Memory the system can still hand out, in MB. */
    public static float getAvailMemory() {
        return memoryInfo().availMem / MB;
    }

    /** This process's memory (its proportional set size), in MB. */
    public static float getAppMemory() {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        return info.getTotalPss() / 1024f;
    }

    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The gateway of the Wi-Fi network as a dotted address; "" off Wi-Fi. */
    public static String getGateWay(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int gateway = wifi == null || wifi.getDhcpInfo() == null ? 0 : wifi.getDhcpInfo().gateway;
        // DhcpInfo keeps the address's first byte in the lowest bits
        return gateway == 0 ? "" : (gateway & 0xFF) + "." + (gateway >> 8 & 0xFF) + "." + (gateway >> 16 & 0xFF) + "." + (gateway >>> 24);
    }

    public static int dip2px(Context context, int dip) {
        return (int) (dipToPx(context, dip) + 0.5f);
    }

    public static float dipToPx(Context context, int dip) {
        return dip * context.getResources().getDisplayMetrics().density;
    }

    public static int pxToDip(Context context, float px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (px / metrics.density + 0.5f);
    }

    private static ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) GlobalContext.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }
}
