/*
 * Connects the TinyFix hot-update library to the Cocos JS side and adds an automatic rollback.
 * initTinyFix registers the restart and search-path callbacks and a log bridge. checkHotUpdate
 * asks for a newer pack; if there is one, it shows the JS dialog and attaches updateListener,
 * whose events are forwarded to window.TinyCocosHotUpdate. update starts downloading a pack given
 * as JSON. Separately, importantSences registers the scenes that hotupJsException counts, a
 * background handler zeroes the counts each minute, and isRollBacking stops counting from the
 * moment a rollback starts until restartGame runs.
 */
package com.tencent.abcmouse.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.widget.LogUploaderUtils;
import com.tencent.tinyfix.TinyFix;
import com.tencent.tinyfix.TinyFixConfig;
import com.tencent.tinyfix.callback.RestartCallback;
import com.tencent.tinyfix.update.HotUpdatePack;
import com.tencent.tinyfix.update.UpdateListener;
import com.tencent.tinyfix.update.UpdateListenerAdapter;
import com.tencent.tinyfix.update.UpdateServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class TinyHotUpdate {
    private static final String TAG = "TinyHotUpdate";
    /**
     * Maps each scene name to its exception count in the current window; clearMap keeps the keys
     * and only zeroes the values.
     */
    private static Map<String, Integer> rollBackScenesMap = new ConcurrentHashMap<>();
    /**
     * Time of the last progress update sent to JS, used to throttle onDownloadProcess.
     */
    private static long currentTime = 0;
    private static HandlerThread handlerThread;
    private static Handler handler;
    private static final int CLEAR_MAP = 0;
    /**
     * One minute between count resets: 1 * 60 * 1000 = 60000 ms.
     */
    private static final int CLEAR_GAP = 1 * 60 * 1000;
    private static final int MAX_EXCEPTION_COUNT = 50;
    /**
     * Minimum milliseconds between two progress calls into JS.
     */
    private static final int PROCESS_GAP = 300;
    /**
     * Set when a rollback starts and cleared in restartGame; volatile, so a write on one thread is
     * seen by reports on other threads.
     */
    private static volatile boolean isRollBacking = false;

    /**
     * scenes is a JSON array of scene names, and only these scenes are counted by
     * hotupJsException. A duplicate name just sets the same counter to 0 again. A parse error
     * keeps the scenes read so far and starts no reset thread. Each successful call replaces the
     * previous reset thread and loop.
     */
    public static void importantSences(String scenes) {
        try {
            Logger.info(TAG, scenes);
            JSONArray sceneList = new JSONArray(scenes);
            int sceneSize = sceneList.length();
            for (int i = 0; i < sceneSize; i++) {
                String scene = sceneList.getString(i);
                rollBackScenesMap.put(scene, 0);
            }
            if (handlerThread != null) {
                handlerThread.quit();
            }
            handlerThread = new HandlerThread("TinyHotUpdate");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case CLEAR_MAP:
                            clearMap();
                            // Re-posting from inside the handler keeps the reset repeating every
                            // CLEAR_GAP for as long as this thread runs.
                            sendEmptyMessageDelayed(CLEAR_MAP, CLEAR_GAP);
                            break;
                    }
                }
            };
            handler.sendEmptyMessageDelayed(CLEAR_MAP, CLEAR_GAP);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    private static void clearMap() {
        // Writing to a ConcurrentHashMap while iterating its entrySet is allowed and throws no
        // ConcurrentModificationException.
        for (Map.Entry<String, Integer> entry : rollBackScenesMap.entrySet()) {
            String scene = entry.getKey();
            rollBackScenesMap.put(scene, 0);
        }
    }

    private static UpdateListener updateListener = new UpdateListenerAdapter() {
        @Override
        public void onDownloadProcess(int total, int downloaded) {
            Logger.info(TAG, "onDownloadProcess,totla:" + total + ",downloaded:" + downloaded);
            // With the last send at time t, events at t+100 and t+350 ms forward only the second.
            // The first event always passes because currentTime starts at 0.
            if (System.currentTimeMillis() - currentTime >= PROCESS_GAP) {
                currentTime = System.currentTimeMillis();
                JsBridge.runJs("window.TinyCocosHotUpdate.onDownloading('%s','%s')", total, downloaded);
            }
        }

        @Override
        public void onDownloadFinished() {
            Logger.info(TAG, "onDownloadFinished");
        }

        @Override
        public void onMergeFinished() {
            JsBridge.runJs("window.TinyCocosHotUpdate.onMergeFinished()");
            Logger.info(TAG, "onMergeFinished");
        }

        @Override
        public void onUpdated() {
            Logger.info(TAG, "onUpdated");
        }

        @Override
        public void onRetry() {
            Logger.info(TAG, "onRetry");
        }

        @Override
        public void onRestart() {
            Logger.info(TAG, "onRestart");
        }

        @Override
        public void onError(int code, String msg) {
            JsBridge.runJs("window.TinyCocosHotUpdate.onError()");
            Logger.info(TAG, "onError,code = " + code + ",msg = " + msg);
            // Errors and rollbacks both upload logs for Account.masterId with the same code, 24.
            LogUploaderUtils.uploadLog(Account.masterId, 24);
        }

        @Override
        public void onRollBack(String fromVersion, String toVersion) {
            Logger.info(TAG, "onRollBack,fromVersion = " + fromVersion + ",toVersion = " + toVersion);
            LogUploaderUtils.uploadLog(Account.masterId, 24);
        }
    };

    public static void initTinyFix(Context context, String platform, String hotPlatform, String hotPackId, String serverAppId, String serverBaseVersion) {
        TinyFix.init(context, platform, hotPlatform, hotPackId, serverAppId, serverBaseVersion, new RestartCallback() {
            @Override
            public void restartGame() {
                Logger.info(TAG, "执行了restartGame");
                try {
                    // Waits 500 ms on the callback's thread before asking JS to restart.
                    Thread.sleep(500);
                    JsBridge.runJs("window.TinyCocosHotUpdate.restartGame()");
                    // Clearing the flag here lets hotupJsException count again after the restart.
                    if (isRollBacking) {
                        isRollBacking = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void unShitfSearchPath(String shiftPath) {
                Logger.info(TAG, "执行了unShitfSearchPath");
                // Passes the path to JS through a '%s' placeholder inside single quotes.
                JsBridge.runJs("window.TinyCocosHotUpdate.addHotupdatePath('%s')", shiftPath);
            }
        });
        // Routes each TinyFix log level to the app Logger with the same tag.
        TinyFix.setLogPrinter(new com.tencent.tinyfix.util.Logger.LogPrinter() {
            public void v(String tag, String msg) {
                Logger.verbose(tag, msg);
            }

            public void d(String tag, String msg) {
                Logger.debug(tag, msg);
            }

            @Override
            public void i(String tag, String msg) {
                Logger.info(tag, msg);
            }

            public void w(String tag, String msg) {
                Logger.warn(tag, msg);
            }

            @Override
            public void e(String tag, String msg) {
                Logger.error(tag, msg);
            }
        });
    }

    public static void updateTinyFixUserId(String uid) {
        TinyFix.setUserId(uid);
    }

    /**
     * The listener is removed and then added back on each call, so the pack's download events
     * reach updateListener once the dialog is shown. Exceptions from toJson or the JS call are
     * printed and swallowed.
     */
    public static void showUpdateJsDialog(HotUpdatePack pack) {
        try {
            JsBridge.runJs("window.TinyCocosHotUpdate.showUpdateDialog('%s')", pack.toJson());
            TinyFix.removeListener(updateListener);
            TinyFix.addListener(updateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void update(String packJson) {
        Logger.info(TAG, "执行了update");
        HotUpdatePack pack = HotUpdatePack.fromJson(packJson);
        TinyFix.downloadPack(pack);
    }

    public static void checkHotUpdate(String hotPackVersion) {
        Logger.info(TAG, "执行了checkHotUpdate");
        // Only a positive result shows the dialog; a result with no update does nothing, and
        // errors are only logged.
        TinyFix.requestUpdate(hotPackVersion, new UpdateServer.CheckCallback() {
            @Override
            public void onError(int code, String msg) {
                Logger.info(TAG, "code = " + code + ",msg = " + msg);
            }

            @Override
            public void onResult(boolean isUpdate, HotUpdatePack pack) {
                if (isUpdate) {
                    showUpdateJsDialog(pack);
                }
            }
        });
    }

    /**
     * Reports are ignored while a rollback is running and for unregistered scenes. When one scene
     * reaches MAX_EXCEPTION_COUNT (50) reports within a reset window, this rolls the hot pack
     * back one version and reports serverBaseVersion with the rollback. If the current hot pack
     * version is "0", the count just keeps rising.
     */
    public static void hotupJsException(String scene, String serverBaseVersion) {
        if (!isRollBacking) {
            if (rollBackScenesMap.containsKey(scene)) {
                // The flag is set before clearMap and applyHotVersion, so reports that arrive
                // during the rollback are ignored. For example, a scene at 49 that gets one more
                // report reaches the limit in this call.
                int exceptionCount = rollBackScenesMap.get(scene);
                exceptionCount++;
                rollBackScenesMap.put(scene, exceptionCount);
                if (exceptionCount >= MAX_EXCEPTION_COUNT && !TextUtils.equals(TinyFixConfig.hotPackVersion, "0")) {
                    isRollBacking = true;
                    clearMap();
                    TinyFix.applyHotVersion(serverBaseVersion);
                }
            }
        }
    }
}
