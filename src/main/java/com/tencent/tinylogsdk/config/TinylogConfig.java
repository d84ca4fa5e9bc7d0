/*
 * Keeps the JSON configuration in preferences, caches its parsed form, and pushes it onto the
 * global enable switch and onto each registered logger. saveConfig stores and parses a new string,
 * and getConfig returns the cache or lazily parses the stored string once the saved flag is set.
 * applyConfig sets SdkState.enabled and then configures every logger. applyLoggerConfig handles
 * one logger by matching its tag against the "key" of an entry in the "Loggers" array.
 */
package com.tencent.tinylogsdk.config;

import android.text.TextUtils;

import com.tencent.tinylogsdk.TinylogSdk;
import com.tencent.tinylogsdk.file.FileLogConfig;
import com.tencent.tinylogsdk.log.BaseLogger;
import com.tencent.tinylogsdk.log.LogConfig;
import com.tencent.tinylogsdk.log.Logger;
import com.tencent.tinylogsdk.util.CommonUtil;
import com.tencent.tinylogsdk.util.PreferenceUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TinylogConfig {

    /**
     * Null until a config is saved or loaded; volatile so the unlocked null check in getConfig
     * sees a fully assigned object.
     */
    private volatile static JSONObject cachedConfig;

    public static boolean isJsonConfig() {
        return PreferenceUtil.getBoolean("isJsonConfig", false);
    }

    public static void saveConfig(String jsonConfig) {
        synchronized (TinylogConfig.class) {
            // An empty or null string is ignored entirely; a string that fails to parse is still
            // stored, while the cache keeps its previous value.
            if (!TextUtils.isEmpty(jsonConfig)) {
                PreferenceUtil.putBoolean("isJsonConfig", true);
                PreferenceUtil.putString("TinylogConfig", jsonConfig);
                try {
                    cachedConfig = new JSONObject(jsonConfig);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static JSONObject getConfig() {
        if (cachedConfig == null) {
            synchronized (TinylogConfig.class) {
                // The flag and cache are rechecked under the lock so only one thread parses the
                // stored string; without the flag nothing is read and null is returned.
                if (isJsonConfig() && cachedConfig == null) {
                    String jsonConfig = PreferenceUtil.getString("TinylogConfig", "");
                    if (!TextUtils.isEmpty(jsonConfig)) {
                        try {
                            cachedConfig = new JSONObject(jsonConfig);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return cachedConfig;
    }

    public static void applyConfig() {
        // Set before the early return so the global switch follows the config even when no loggers
        // are registered yet.
        SdkState.enabled = isTinylogEnable();
        Map<String, Logger> loggers = TinylogSdk.getLoggers();
        if (loggers == null || loggers.size() == 0)
            return;
        for (Map.Entry<String, Logger> entry : loggers.entrySet()) {
            applyLoggerConfig(entry.getValue());
        }
    }

    public static void applyLoggerConfig(Logger logger) {
        if (logger == null)
            return;
        JSONObject configJson = getConfig();
        if (configJson != null) {
            try {
                JSONArray loggers = configJson.getJSONArray("Loggers");
                int count = loggers.length();
                // Only the first entry whose key equals the logger's tag is applied. A missing
                // Loggers array, or a missing key before a match, throws and stops the search, and
                // loggers not extending BaseLogger are never configured.
                for (int i = 0; i < count; i++) {
                    JSONObject item = loggers.getJSONObject(i);
                    String key = item.getString("key");
                    if (TextUtils.equals(key, logger.getTag()) && logger instanceof BaseLogger) {
                        LogConfig config = ((BaseLogger) logger).getConfig();
                        applyJsonToLogger(config, item);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void applyJsonToLogger(LogConfig logconfig, JSONObject item) {
        try {
            // Each field passes its current value to getJsonValue as the fallback; an exception
            // stops at that field, keeping the fields already set.
            logconfig.enabled = CommonUtil.getJsonValue(item, "enable", logconfig.enabled);
            logconfig.useArrayFormat = CommonUtil.getJsonValue(item, "withBorder", logconfig.useArrayFormat);
            logconfig.level = CommonUtil.getJsonValue(item, "logLevel", logconfig.level);
            logconfig.maxLength = CommonUtil.getJsonValue(item, "maxLogLength", logconfig.maxLength);
            logconfig.printStackTrace = CommonUtil.getJsonValue(item, "withStackTrace", logconfig.printStackTrace);
            logconfig.printThread = CommonUtil.getJsonValue(item, "withThread", logconfig.printThread);
            //文件型logger的配置
            if (logconfig instanceof FileLogConfig) {
                ((FileLogConfig) logconfig).encrypt = CommonUtil.getJsonValue(item, "crypt", ((FileLogConfig) logconfig).encrypt);
                ((FileLogConfig) logconfig).compress = CommonUtil.getJsonValue(item, "compress", ((FileLogConfig) logconfig).compress);
                ((FileLogConfig) logconfig).retentionDays = CommonUtil.getJsonValue(item, "outOfTime", ((FileLogConfig) logconfig).retentionDays);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isTinylogEnable() {
        boolean enable = true;
        JSONObject configJson = getConfig();
        if (configJson != null) {
            try {
                // A missing or non-boolean TinylogEnable leaves the default true, as does having
                // no saved config.
                enable = configJson.getBoolean("TinylogEnable");
            } catch (Exception e) {
            }
        }
        return enable;
    }

}
