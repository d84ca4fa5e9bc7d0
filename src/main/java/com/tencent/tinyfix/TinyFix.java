/*
 * Static entry point for the hot-update flow: init fills TinyFixConfig, binds preferences, wipes
 * stored hot versions if the app version changed, then builds the listener, wraps it in a
 * ServerImpl updater, starts a silent update and reports a result. Later calls such as
 * requestUpdate, downloadPack, applyHotVersion, addListener and removeListener go through the
 * updater and listener fields that init sets, so init must run first or they throw
 * NullPointerException. The listener turns updater events into calls on the host's RestartCallback
 * and into preference and config updates.
 */
package com.tencent.tinyfix;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.tinyfix.callback.RestartCallback;
import com.tencent.tinyfix.storage.HotUpdatePrefs;
import com.tencent.tinyfix.storage.HotVersionManager;
import com.tencent.tinyfix.update.HotUpdatePack;
import com.tencent.tinyfix.update.MulticastUpdateListener;
import com.tencent.tinyfix.update.ServerImpl;
import com.tencent.tinyfix.update.UpdateListener;
import com.tencent.tinyfix.update.UpdateServer;
import com.tencent.tinyfix.util.Logger;
import com.tencent.tinyfix.util.PreferenceUtil;

public class TinyFix {

    private static MulticastUpdateListener listener;

    private static UpdateServer updater;

    public static Context context;

    public static void init(Context context, String appId, String appVersion, String userId, String cocosVersion, String device, RestartCallback callback) {
        // Keeps the application context, so the stored reference does not tie TinyFix to the
        // Activity or other context passed in.
        TinyFix.context = context.getApplicationContext();
        // 初始化一些基本信息
        TinyFixConfig.init(context, appId, appVersion, userId, cocosVersion, device);
        // 注入配置管理器的上下文
        PreferenceUtil.init(TinyFix.context);
        // 检查版本是否变化
        checkHotVersion(appVersion);
        // Set before the listener is built, since its overrides call callback without a null
        // check.
        TinyFix.callback = callback;
        initListener();

        // The listener must already exist because the updater is constructed around it.
        updater = new ServerImpl(listener);
        startUpdater();
        checkUpdate();
    }

    public static RestartCallback callback;

    private static void checkHotVersion(String appVersion) {
        String currentAppVersion = HotUpdatePrefs.getAppVersion();
        // "0" is the default when no app version was ever saved, so a first run just records it; a
        // different stored version clears all hot versions and update flags before the new one is
        // saved.
        if (TextUtils.equals(currentAppVersion, "0")) {
            HotUpdatePrefs.setAppVersion(appVersion);
        } else if (!TextUtils.equals(currentAppVersion, appVersion)) {
            // 版本信息变更
            try {
                HotVersionManager.getInstance().clear();
                HotUpdatePrefs.resetUpdateState();
                HotUpdatePrefs.setAppVersion(appVersion);
            } catch (Exception e) {
                Logger.error("TinyFix", e.getMessage());
            }
        }
        // 加载当前热补丁版本
        TinyFixConfig.loadHotVersion();
    }

    private static void checkUpdate() {
        if (updater != null) {
            ((ServerImpl) updater).reportResult(TinyFixConfig.hotPackVersion, "", 1, "");
        }
    }

    private static void initListener() {
        listener = new MulticastUpdateListener() {

            @Override
            public void onRestart() {
                super.onRestart();
                callback.restartGame();
            }

            @Override
            public void onMergeFinished() {
                super.onMergeFinished();
                callback.unShitfSearchPath(TinyFixConfig.hotPatchDir);
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                super.onError(errorCode, errorInfo);
                // Only error code 6 sets the persistent serious-exception flag; other codes are
                // just passed to super.onError.
                if (errorCode == 6) {
                    HotUpdatePrefs.setSeriousException(true);
                }
            }

            @Override
            public void onUpdated() {
                super.onUpdated();
                // Re-reads the current hot version so TinyFixConfig matches the newly applied
                // pack.
                TinyFixConfig.loadHotVersion();
            }
        };
    }

    public static void setUserId(String userId) {
        TinyFixConfig.userId = userId;
    }

    private static void startUpdater() {
        updater.requestSilentUpdate();
    }

    /**
     * @param version 版本号
     * @param checkCallback 检查更新回调
     */
    public static void requestUpdate(String version, UpdateServer.CheckCallback checkCallback) {
        updater.checkUpdate(version, checkCallback);
    }

    /**
     * @param updatePack 热补丁包
     */
    public static void downloadPack(HotUpdatePack updatePack) {
        updater.requestUpdate(updatePack);
    }

    /**
     * @param version 版本号
     */
    public static void applyHotVersion(String version) {
        // Null or empty becomes "" before being passed with code 1 to reportError.
        if (TextUtils.isEmpty(version)) {
            version = "";
        }
        updater.reportError(1, version);
    }

    /**
     * 添加更新监听器
     * @param listener
     */
    public static void addListener(UpdateListener listener) {
        TinyFix.listener.addListener(listener);
    }

    /**
     * 移除更新监听器
     * @param listener
     */
    public static void removeListener(UpdateListener listener) {
        TinyFix.listener.removeListener(listener);
    }

    /**
     * 设置日志打印器
     * @param printer
     */
    public static void setLogPrinter(Logger.LogPrinter printer) {
        Logger.setPrinter(printer);
    }

    /**
     * Tells the game to search the given hot-update folder for its files.
     */
    public static class SearchPathHelper {

        public static void unShitfSearchPath(String path) {
            if (callback != null) {
                callback.unShitfSearchPath(path);
            }
        }
    }

}
