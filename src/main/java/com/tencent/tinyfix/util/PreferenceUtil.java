/*
 * Static wrapper over one private SharedPreferences file and one shared editor. init must run
 * before any save or get call, because those calls use the static fields directly. Each save
 * writes asynchronously through apply().
 */
package com.tencent.tinyfix.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    private static volatile SharedPreferences.Editor editor;
    private static volatile SharedPreferences preferences;

    /**
     * The outer test reads editor and the inner one reads preferences. Both fields are volatile
     * and set together under the class lock, so later calls do nothing and a different context is
     * ignored.
     */
    public static void init(Context context) {

        if (editor == null) {
            synchronized (PreferenceUtil.class) {

                if (preferences == null) {

                    preferences = context.getSharedPreferences("TinyFixSP_sharedPreference", Context.MODE_PRIVATE);
                    editor = preferences.edit();
                }
            }
        }
    }

    public static void saveString(String key, String value) {
        editor.putString(key, value).apply();
    }

    public static String getString(String key, String defval) {

        return preferences.getString(key, defval);
    }

    public static void saveInt(String key, int defval) {
        editor.putInt(key, defval).apply();
    }

    public static int getInt(String key, int defval) {

        return preferences.getInt(key, defval);
    }

    public static void saveBoolean(String key, boolean value) {

        editor.putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defval) {

        return preferences.getBoolean(key, defval);
    }
}
