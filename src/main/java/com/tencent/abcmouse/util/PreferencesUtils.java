package com.tencent.abcmouse.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default preferences. Values put are staged and written together by apply(); reads see
 * only what has been applied.
 */
public class PreferencesUtils {
    private static SharedPreferences.Editor editor;

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static synchronized void putString(String key, String value) {
        if (editor == null) {
            editor = preferences().edit();
        }
        editor.putString(key, value);
    }

    public static synchronized void apply() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }

    @SuppressWarnings("deprecation")
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(GlobalContext.getContext());
    }
}
