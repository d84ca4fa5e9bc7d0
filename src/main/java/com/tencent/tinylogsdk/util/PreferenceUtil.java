/*
 * Wraps one private preferences file whose handle and editor are created by init and then shared
 * by every getter and setter, so init must run before any of them.
 */
package com.tencent.tinylogsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    private static volatile SharedPreferences prefs;
    private static volatile SharedPreferences.Editor editor;

    /**
     * Only the first call's context is used; later calls return without change.
     */
    public static void init(Context context) {
        if(editor == null) {
            synchronized (PreferenceUtil.class) {
                if(prefs == null) {
                    prefs = context.getSharedPreferences("TinyLog_sharedPreference", Context.MODE_PRIVATE);
                    editor = prefs.edit();
                }
           }
        }
    }

    public static void putString(String key, String value) {
        // apply makes the value visible to readers at once and writes it to disk asynchronously.
        editor.putString(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }
}
