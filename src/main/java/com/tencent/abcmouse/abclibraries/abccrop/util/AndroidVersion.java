/*
 * Reports whether the device's SDK level is Android Q or newer.
 */
package com.tencent.abcmouse.abclibraries.abccrop.util;

import android.os.Build;

public class AndroidVersion {
    //  是否为 Android Q 及以上
    public static boolean isAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

}
