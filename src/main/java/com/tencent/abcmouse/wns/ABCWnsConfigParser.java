package com.tencent.abcmouse.wns;

import com.tencent.abcmouse.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * WNS 后台配置参数解析
 */

public class ABCWnsConfigParser {
    private static final String TAG = "ABCWnsConfigParser";
    private static Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
    /**
     * Falls back to default_value when the stored text is not a valid int, for example "5.0" or
     * "".
     */
    public static int getIntConfig(String config, String key, int default_value) {
        String value = getStringConfig(config, key, String.valueOf(default_value));
        int ret = default_value;
        try {
            ret = Integer.valueOf(value);
        }
        catch (Exception e) {
            Logger.error(TAG, "类型转换失败，返回默认值");
        }
        return  ret;
    }

    public static float getFloatConfig(String config, String key, float default_value) {
        String value = getStringConfig(config, key, String.valueOf(default_value));
        float ret = default_value;
        try {
            ret = Float.valueOf(value);
        }
        catch (Exception e) {
            Logger.error(TAG, "类型转换失败，返回默认值");
        }
        return ret;
    }

    /**
     * Looks up sConfigMap[config][key] and returns the stored value as a String (a JSON number or
     * boolean as its text). When the group or key is absent it returns default_value, with null
     * turned into "". A null map is replaced by an empty one first.
     */
    public static String getStringConfig(String config, String key, String default_value) {
        if(ABCWnsService.sConfigMap == null) {
            ABCWnsService.sConfigMap = new HashMap<String, Map<String, Object> > ();
        }
        if(ABCWnsService.sConfigMap.containsKey(config)) {
            Map<String, Object> config_map = ABCWnsService.sConfigMap.get(config);
            if (config_map.containsKey(key)) {
                return String.valueOf(config_map.get(key));
            }
        }
        String ret = default_value;
        if(ret == null) {
            ret = "";
        }
        return ret;
    }

    /**
     * Boolean.valueOf does not throw; any text other than "true" in any case yields false rather
     * than the default.
     */
    public static boolean getBooleanConfig(String config,  String key,  boolean default_value){
        String value = getStringConfig(config, key, String.valueOf(default_value));
        boolean ret = default_value;
        try {
            ret = Boolean.valueOf(value);
        }
        catch (Exception e) {
            Logger.error(TAG, "类型转换失败，返回默认值");
        }
        return ret;
    }
}
