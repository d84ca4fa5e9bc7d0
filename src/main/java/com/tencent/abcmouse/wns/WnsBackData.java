/*
 * Keeps the server's pass-through data for each command name in a shared concurrent map that is
 * mirrored to SharedPreferences. initCacheBackData must run first: it loads the saved map, and
 * until then updates are ignored and lookups return an empty string. updateBackData decodes the
 * back_data field from a response buffer and adds, replaces or drops the entry for its command.
 * Each change rewrites the whole map to preferences, and getBackData reads only the in-memory
 * copy.
 */
package com.tencent.abcmouse.wns;

import android.text.TextUtils;

import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.SharePreferencesUtils;
import com.tencent.abcmouse.wnshttp.webso.ProtocolUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// 服务器透传数据
public class WnsBackData {
    public static final String SP_WNS_BACK_DATA = "Sp_Wns_Back_Data";
    public static final String SP_KEY_BACK_DATA = "Key_Back_Data";
    public static final String BACK_DATA_KEY = "back_data";

    //存储命令字与服务器透传数据的映射
    public static ConcurrentHashMap<String, String> sBackDataMap;

    /**
     * Replaces any existing map with a fresh copy of the saved one, so entries added earlier in
     * memory but not yet saved would be lost.
     */
    public static void initCacheBackData() {
        Map<String, String> stringStringMap = SharePreferencesUtils.getStringMapSharePreference(GlobalContext.getContext(), SP_WNS_BACK_DATA, SP_KEY_BACK_DATA);
        sBackDataMap = new ConcurrentHashMap<>(stringStringMap);
    }

    /**
     * A non-empty value is written only when it is new or differs from the stored one, so repeated
     * identical responses cause no preference writes. An empty value deletes the entry. For
     * example, with "a" holding "x": "x" does nothing, "y" replaces and saves, and "" removes and
     * saves.
     */
    public static void updateBackData(byte[] buffer, String cmd) {
        if (sBackDataMap == null || TextUtils.isEmpty(cmd)) {
            return;
        }

        String backData = ProtocolUtils.decodeString(buffer, BACK_DATA_KEY);
        if (!TextUtils.isEmpty(backData)) {
            if (sBackDataMap.containsKey(cmd)) {
                if (!backData.equals(sBackDataMap.get(cmd))) {
                    sBackDataMap.put(cmd, backData);
                    SharePreferencesUtils.setStringMapSharePreference(GlobalContext.getContext(), SP_WNS_BACK_DATA, SP_KEY_BACK_DATA, sBackDataMap);
                }
            } else {
                sBackDataMap.put(cmd, backData);
                SharePreferencesUtils.setStringMapSharePreference(GlobalContext.getContext(), SP_WNS_BACK_DATA, SP_KEY_BACK_DATA, sBackDataMap);
            }
        } else if (sBackDataMap.containsKey(cmd)) {
            sBackDataMap.remove(cmd);
            SharePreferencesUtils.setStringMapSharePreference(GlobalContext.getContext(), SP_WNS_BACK_DATA, SP_KEY_BACK_DATA, sBackDataMap);
        }
    }

    /**
     * The cmd argument must not be null once the map has entries, because
     * ConcurrentHashMap.containsKey rejects null keys.
     */
    public static String getBackData(String cmd) {
        return sBackDataMap != null && sBackDataMap.size() > 0 && sBackDataMap.containsKey(cmd)
                ? sBackDataMap.get(cmd)
                : "";
    }
}
