/*
 * Reads and writes single values in a named private SharedPreferences file, and stores a
 * String-to-String map as one JSON object string under a single key. Each setter writes through
 * commit, and each getter or setter logs the file, key and value. A null context turns every call
 * into a no-op: setters write nothing, and getters return false, an empty string or 0. The map
 * methods build on the string getter and setter, so they share the same defaults.
 */
package com.tencent.abcmouse.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.abcmouse.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SharePreferencesUtils {
    private static final String TAG = "SharePreferencesUtils";

    /**
     * Returns false both when the key is absent and when the context is null, so a caller can't
     * tell a stored false from no value.
     */
    public static boolean getBooleanSharePreference(Context context, String name_sp, String key) {
        boolean val = false;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(name_sp, Context.MODE_PRIVATE);
            val = settings.getBoolean(key, false);
            Log.i(TAG, "getBooleanSharePreference() spName=" + name_sp + " key=" + key + " val=" + val);
        }
        return val;
    }

    public static void setBooleanSharePreference(Context context, String name_sp, String key, boolean val) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(name_sp, context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(key, val);
            // commit writes synchronously on the calling thread, so the value is on disk when the
            // method returns; the same holds for the other setters.
            editor.commit();
            Log.i(TAG, "setBooleanSharePreference() spName=" + name_sp + " key=" + key + " val=" + val);
        }
    }

    public static void setStringSharePreference(Context context, String spName, String key, String val) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(spName, context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, val);
            editor.commit();
            Log.i(TAG, "setStringSharePreference() spName=" + spName + " key=" + key + " val=" + val);
        }
    }

    public static String getStringSharePreference(Context context, String spName, String key) {
        String val = "";
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            // An absent key reads as "", the same as a stored empty string;
            // getStringMapSharePreference treats that as an empty map.
            val = settings.getString(key, "");
            Log.i(TAG, "getStringSharePreference() spName=" + spName + " key=" + key + " val=" + val);
        }
        return val;
    }

    // 加入一个保存long型的方法
    public static void setLongSharePreference(Context context, String spName, String key, long val) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(spName, context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(key, val);
            editor.commit();
            Log.i(TAG, "setLongSharePreference() spName=" + spName + " key=" + key + " val=" + val);
        }
    }

    // 获取保存的long型
    public static long getLongSharePreference(Context context, String spName, String key) {
        long val = 0;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            // An absent key and a null context both give 0, as does a stored 0.
            val = settings.getLong(key, 0);
            Log.i(TAG, "getLongSharePreference() spName=" + spName + " key=" + key + " val=" + val);
        }
        return val;
    }

    /**
     * Each entry becomes one JSON member, and an entry that fails is logged and skipped while the
     * rest are still stored. A null value removes that key from the JSON, so it is not read back.
     * Example: {a=1, b=x} is stored as the string {"a":"1","b":"x"}. The stored string replaces
     * any earlier one whole, with no merging.
     */
    public static void setStringMapSharePreference(Context context, String spName, String key, Map<String, String> valsMap) {
        JSONObject mapJson = new JSONObject();
        for (Map.Entry<String, String> entry : valsMap.entrySet()) {
            try {
                mapJson.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Logger.info(TAG, "setStringMapSharePreference JSONException " + spName + "  " + key, e);
            }
        }
        setStringSharePreference(context, spName, key, mapJson.toString());
    }

    /**
     * Returns an empty map when the key is absent, the context is null or the stored text isn't
     * valid JSON. Values are read with getString, so a non-string JSON value comes back as its
     * text; for example, 5 becomes "5".
     */
    public static Map<String, String> getStringMapSharePreference(Context context, String spName, String key) {
        Map<String, String> valsMap = new HashMap<>();
        String jsonStr = getStringSharePreference(context, spName, key);
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject mapJson = new JSONObject(jsonStr);
                Iterator<String> keys = mapJson.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    String value = mapJson.getString(k);
                    valsMap.put(k, value);
                }
            } catch (JSONException e) {
                Logger.info(TAG, "getStringMapSharePreference JSONException " + spName + "  " + key, e);
            }
        }
        return valsMap;
    }
}
