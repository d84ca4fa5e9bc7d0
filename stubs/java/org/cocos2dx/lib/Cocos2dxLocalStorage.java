/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxLocalStorage (the game's localStorage, the engine is
 * not rebuilt): key/value pairs persisted in SharedPreferences. The storage opens when the engine
 * starts (Cocos2dxHelper.init); before that, reads give null and writes are dropped.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxLocalStorage {
    private static volatile SharedPreferences sDatabase;

    static void init(Context context) {
        sDatabase = context.getSharedPreferences("Cocos2dxLocalStorage", Context.MODE_PRIVATE);
    }

    public static boolean isReayDatabase() {
        return sDatabase != null;
    }

    public static String getItem(String key) {
        SharedPreferences database = sDatabase;
        return database == null ? null : database.getString(key, null);
    }

    public static void setItem(String key, String value) {
        SharedPreferences database = sDatabase;
        if (database != null) {
            database.edit().putString(key, value).commit();
        }
    }
}
