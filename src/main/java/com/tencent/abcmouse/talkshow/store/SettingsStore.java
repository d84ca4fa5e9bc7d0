/*
 * Keeps the talk show's settings in one private preferences file named talkshow_settings, reached
 * through a single shared instance. get and put are synchronized on that instance, and each call
 * looks the file up again through the engine's context.
 */
package com.tencent.abcmouse.talkshow.store;

import android.content.Context;
import android.content.SharedPreferences;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The talk show's settings (booleans, numbers, strings), kept across starts in the app's
 * preferences.
 */
public class SettingsStore {
    private static final SettingsStore INSTANCE = new SettingsStore();

    public static SettingsStore getInstance() {
        return INSTANCE;
    }

    private SettingsStore() {
    }

    public synchronized Object get(String key, Object defaultValue) {
        // A key that was never stored, or was removed by put with null, is absent from this map,
        // so the default comes back. Stored values come back in the type they were stored as, such
        // as Integer.
        Object value = preferences().getAll().get(key);
        return value != null ? value : defaultValue;
    }

    public synchronized void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences().edit();
        // Any type other than these four is kept as its toString text, and a Double is one of
        // them.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    private static SharedPreferences preferences() {
        return Cocos2dxActivity.getContext().getSharedPreferences("talkshow_settings", Context.MODE_PRIVATE);
    }
}
