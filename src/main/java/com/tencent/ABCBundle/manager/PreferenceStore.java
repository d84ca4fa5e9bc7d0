/*
 * Static wrapper around one private SharedPreferences file; init must run before any other call,
 * because the others use prefs and editor without null checks.
 */
package com.tencent.ABCBundle.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
  private static volatile SharedPreferences prefs;
  private static volatile SharedPreferences.Editor editor;

  public static void init(Context context) {
    if (editor == null) {
      synchronized (PreferenceStore.class) {
        if (prefs == null) {
          // Mode 0 is Context.MODE_PRIVATE.
          prefs = context.getSharedPreferences("ABCAssetBunding_sharedPreference", 0);
          editor = prefs.edit();
        }
      }
    }
  }
  
  public static void putString(String key,String value) {
    // apply writes to disk asynchronously.
    editor.putString(key,value).apply();
  }

  public static String getString(String key,String def) {
    return prefs.getString(key,def);
  }

  public static void clearPreferences() {
    // commit finishes the wipe before returning.
    editor.clear().commit();
  }
}
