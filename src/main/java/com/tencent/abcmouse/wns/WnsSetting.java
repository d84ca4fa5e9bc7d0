/*
 * Chooses the backend environment from a debug IP kept in preferences. getDebugIp loads that IP
 * once and caches it, and getEnv maps it to an environment name unless setDebugIp has already
 * cached one. setDebugIp saves the IP, pushes it into the game's JavaScript on the GL thread and
 * recomputes the cached environment. The online flag and the extra debug environment are separate
 * values stored alongside.
 */
package com.tencent.abcmouse.wns;

import android.text.TextUtils;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.PreferencesUtils;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class WnsSetting {
    private static final String TAG = "WnsSetting";
    public static final String DEBUG_IP = "DebugIp";
    public static final String USA_TEST_IP = "203.0.113.4";
    public static final String TEST_IP = "203.0.113.3";
    public static final String DEV_IP = "203.0.113.1";
    public static final String EXP_IP = "203.0.113.2";

    public static final String ONLINE_ENV = "Online";
    public static final String DEV_ENV = "Dev";
    public static final String TEST_ENV = "Test";
    public static final String EXP_ENV = "Exp";
    public static final String USA_TEST_ENV = "Usatest";
    public static final String RELEASE = "release";
    //全局调试环境的env
    public static String sWnsDebugEnvExtra = null;
    public static final String WnsDebugEnvExtra = "WnsDebugEnvExtra";
    private static boolean sIsOnline = true;
    private static String sIp = null;
    private static String sWnsEnv = null;

    /**
     * Reads preferences only on the first call; afterwards it returns the cached sIp. A stored
     * "release" marker comes back as "", so both a cleared IP and a never-set one read as empty.
     */
    public static String getDebugIp() {
        String ret = "";
        if (null != sIp) {
            ret = sIp;
        } else {
            ret = PreferencesUtils.getString("DebugIp", "");
            if (RELEASE.equalsIgnoreCase(ret)) {
                sIp = ret = "";
            } else {
                sIp = ret;
            }
        }
        return ret;
    }

    public static void setDebugIp(String ip) {

        Logger.log(TAG, "setDebugIp=" + ip);
        // An empty ip is saved as the "release" marker, which getDebugIp translates back to "".
        if ("".equals(ip)) {
            ip = RELEASE;
        }
        PreferencesUtils.putString("DebugIp", ip);
        PreferencesUtils.apply();
        // 转义后再拼进 JS 字符串字面量
        final String ipValue = ip == null ? null : ip.replace("\\", "\\\\").replace("'", "\\'");
        Cocos2dxHelper.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString("window.wnsIp='" + ipValue + "';"));
        // "release" matches none of the known IPs, so clearing the IP selects the online
        // environment.
        setsWnsEnv(ip);
    }

    public static String getEnv() {
        return null != sWnsEnv ? sWnsEnv : getEnvByIp(getDebugIp());
    }

    private static String getEnvByIp(String ip) {
        if (!TextUtils.isEmpty(ip)) {
            return ip.equalsIgnoreCase(DEV_IP) ? DEV_ENV : (ip.equalsIgnoreCase(EXP_IP) ? EXP_ENV : (ip.equalsIgnoreCase(TEST_IP) ? TEST_ENV : (ip.equalsIgnoreCase(USA_TEST_IP) ? USA_TEST_ENV : ONLINE_ENV)));
        } else {
            return ONLINE_ENV;
        }
    }

    public static void setsWnsEnv(String ip) {
        sWnsEnv = getEnvByIp(ip);
    }

    /**
     * Defaults to true and is independent of the debug IP and the environment.
     */
    public static boolean isOnline() {
        return sIsOnline;
    }

    public static void setOnline(boolean isOnline) {
        sIsOnline = isOnline;
    }

    /**
     * The static copy is set only here and is not reloaded from preferences by this class.
     */
    public static void setDebugEnvToExtra(String env) {
        Logger.log(TAG, "setDebugEnvToExtra=" + env);
        sWnsDebugEnvExtra = env;
        PreferencesUtils.putString(WnsDebugEnvExtra, env);
        PreferencesUtils.apply();
    }

}
