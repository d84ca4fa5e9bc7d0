/*
 * Holds the current WNS user id and anonymous id in memory only, so both start empty on every
 * process start. Login state is derived from the uid alone. A separate authorization flag is kept
 * in a private preferences file named after the class tag, so it survives restarts.
 */
package com.tencent.abcmouse.wns;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.util.GlobalContext;

public class WnsInfo {

    private static final String TAG = "WnsInfo";


    public static final String KEY_AUTHORIZE = "KEY_AUTHORIZE";
    public static final String KEY_ANONY_ID = "ANONY_ID";
    /**
     * Read once when the class loads; later changes in AppConfig are not seen.
     */
    public static final String QUA = AppConfig.getQUA();

    private static String wnsUid = "";
    private static String anonyId = "";


    /**
     * Always returns true.
     */
    public static boolean removeWnsUid() {
        wnsUid = "";
        return true;
    }

    /**
     * Behaves the same as setWnsUid.
     */
    public static void setWnsUidWhenLoginFail(String uid) {
        wnsUid = uid;
    }

    public static void setWnsUid(String uid) {
        wnsUid = uid;
    }

    public static String getWnsUid() {
        return wnsUid;
    }

    public static String getAnonyId() {
        return anonyId;
    }

    public static void setAnonyId(final String anonyid) {
        anonyId = anonyid;
    }


    /**
     * A null or empty uid counts as not logged in, because TextUtils.isEmpty treats both as empty.
     */
    public static boolean isHasWnsLogin() {
        if (!TextUtils.isEmpty(getWnsUid())) {
            return true;
        }
        return false;
    }


    /**
     * The flag is only ever set to true here, and apply saves it asynchronously. It is read back
     * through the same file and key in isAuthorize.
     */
    public static void authorize() {
        SharedPreferences sp = GlobalContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_AUTHORIZE, true);
        editor.apply();
    }

    public static boolean isAuthorize() {
        SharedPreferences sp = GlobalContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_AUTHORIZE, false);
    }
}
