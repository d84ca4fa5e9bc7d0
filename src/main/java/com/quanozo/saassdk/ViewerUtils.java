/*
 * Static helpers for dp conversion and debug-gated logging, plus a shared instance that caches the
 * device type, configures and starts the native viewer from a Bundle, and formats the app's
 * signing-certificate MD5. Bundle keys that initViewer reads but the caller left out yield 0 or
 * null.
 */
package com.quanozo.saassdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;

import cn.quanozo.BookViewerCallback;
import cn.quanozo.QuanoZoViewer;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class ViewerUtils {

    /**
     * Off by default; logInfo and logError print nothing until it is set.
     */
    public static boolean debug;

    public static class SingletonHolder {
        public static final ViewerUtils instance = new ViewerUtils();
    }

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel; for example, 37 dp
     * at density 1.5 is 55.5, which gives 56.
     */
    public static int dpToPx(Context ctx, float dpValue) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, ctx.getResources().getDisplayMetrics()) + 0.5f);
    }


    public static void logError(String tag, String msg) {
        if (debug) {
            Log.e(tag, msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }

    public int[] cachedArray;
    public String deviceType;

    /**
     * Computed once per instance and cached; the result is never empty, so later calls return it
     * without using the context.
     */
    public String getDeviceType(Context context) {
        String ret;
        if (!TextUtils.isEmpty(deviceType)) {
            ret = deviceType;
        } else {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            int maxWidth = Math.max(dm.heightPixels, dm.widthPixels);
            int minWidth = Math.min(dm.heightPixels, dm.widthPixels);
            String deviceType;
            // Compares the long-to-short side ratio with 16:9 without dividing: 2400x1080 gives
            // 21600 > 17280, so "Iphone2208", while 1920x1080 gives 17280, which is not greater,
            // so "normal".
            if (maxWidth * 9 > minWidth * 16) {
                deviceType = "Iphone2208";
            } else {
                deviceType = "normal";
            }
            this.deviceType = deviceType;
            ret = deviceType;
        }
        return ret;
    }

    /**
     * The calls run in a fixed order: library and resources, then book, server and callback
     * settings, then initJNI, the sign and zip type, and start last with the device code. The
     * domain URL is set only when non-empty, and drawings go to a draw folder under bookPath.
     */
    public void initViewer(Activity act, BookViewerCallback viewerCallback, Bundle initBundle) {


        QuanoZoViewer.initLib(act);
        QuanoZoViewer.initResource(initBundle.getInt("width"), initBundle.getInt("height"),
                initBundle.getFloat("aspectRatio"));
        QuanoZoViewer.setResolutionPolicy(initBundle.getString("resolutionPolicy"));
        QuanoZoViewer.setPreloadMode(initBundle.getByte("preloadMode"));
        QuanoZoViewer.setDeviceMemorySize(initBundle.getFloat("memorySize"));
        QuanoZoViewer.setBookPath(initBundle.getString("bookPath"),
                initBundle.getInt("page"));
        QuanoZoViewer.setServerMode(initBundle.getInt("linkMode"));
        QuanoZoViewer.setBookViewerCallback(viewerCallback);
        QuanoZoViewer.setUserDataInfomation(initBundle.getString("userInfo"));
        QuanoZoViewer.initJNI(act, act.getAssets());
        QuanoZoViewer.setSign(initBundle.getString("sign"));
        QuanoZoViewer.setReadBookZipType(initBundle.getByte("downloadZipMode"));
        String downloadDomainUrl = initBundle.getString("downloadDomainUrl");
        if (!TextUtils.isEmpty(downloadDomainUrl)) {
            QuanoZoViewer.setDownloadDomainUrl(downloadDomainUrl);
        }
        QuanoZoViewer.setDrawFilePath(initBundle.getString("bookPath") + File.separator + "draw");
        QuanoZoViewer.start(SdkUtils.getDeviceCode(act));
    }

    /**
     * Returns the MD5 of the first signing certificate as uppercase hex pairs joined by colons;
     * for example, a digest starting 0x0A 0xF3 gives "0A:F3:..." and a 16-byte digest gives 47
     * characters. Returns null when the package or algorithm cannot be found.
     */
    public String getSignatureMd5(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            Signature sign = signs[0];
            byte[] hexBytes = sign.toByteArray();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(hexBytes);
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                String hexString = Integer.toHexString(0xFF & digest[i]).toUpperCase(Locale.US);
                // Pads single-digit values so that each byte is always two characters.
                if (hexString.length() == 1) {
                    result.append("0");
                }
                result.append(hexString);
                if (i != digest.length - 1) {
                    result.append(":");
                }
            }
            return result.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }


}
