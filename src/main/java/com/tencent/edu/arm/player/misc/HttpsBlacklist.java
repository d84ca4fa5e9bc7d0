package com.tencent.edu.arm.player.misc;

import android.os.Build;

/**
 * Names the device the way the HTTPS blacklist lists machines.
 */
public class HttpsBlacklist {
    public static String getMachineName() {
        return Build.MANUFACTURER + "_" + Build.MODEL;
    }
}
