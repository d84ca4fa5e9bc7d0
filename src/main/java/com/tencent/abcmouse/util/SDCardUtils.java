package com.tencent.abcmouse.util;

import android.os.Environment;

/**
 * The shared external storage ("SD card").
 */
public class SDCardUtils {

    /** True when external storage is mounted for reading and writing. */
    public static boolean isSDCardEnable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
