/*
 * Builds a text fingerprint of an installed package's signing certificates. getRawSignature asks
 * PackageManager for the package's signatures, and getSign passes each one through
 * MD5.getMessageDigest and joins the results. Both return null instead of throwing when the
 * package name is empty, the package is not installed, or there are no signatures.
 */
package com.tencent.abcmouse.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.abcmouse.log.Logger;

public class SignatureUtil {
    public static final String TAG = "SignatureUtil";

    @SuppressLint("PackageManagerGetSignatures")
    private static Signature[] getRawSignature(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            Logger.error(TAG, "getRawSignature() : packageName is null or length is 0");
            return null;
        }

        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            // GET_SIGNATURES fills packageInfo.signatures; an unknown package throws
            // NameNotFoundException, which leaves packageInfo null.
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo == null) {
            Log.e(TAG, "info is null, packageName = " + packageName);

            return null;
        }

        return packageInfo.signatures;
    }

    public static String getSign(Context context, String packageName) {
        Signature[] signatures = getRawSignature(context, packageName);

        if ((null == signatures) || (signatures.length == 0)) {
            Logger.error(TAG, "getSign() : signatures is null or length is 0");
            return null;
        }

        int N = signatures.length;
        StringBuilder signStr = new StringBuilder();

        // Digests are joined with newlines and none at either end; for example, two signatures
        // give "d1\nd2" and one gives just "d1".
        for (int i = 0; i < N; i++) {
            if (i > 0) {
                signStr.append("\n");
            }

            signStr.append(MD5.getMessageDigest(signatures[i].toByteArray()));
        }

        return signStr.toString();
    }
}
