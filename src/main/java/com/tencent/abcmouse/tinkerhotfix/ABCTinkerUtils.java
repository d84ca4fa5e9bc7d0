/*
 * Wires the Tinker hotfix library into the app and gives the rest of the app static entry points
 * around it. installTinker passes this package's load reporter, patch reporter, patch listener and
 * ABCTinkerResultService class to the library, then logs the app and patch version values, and
 * skips any call made after it has completed once. getTinkerId reads patch properties and falls
 * back to a base id built from the app version. applyPatch hands at most one .patch file to the
 * library. tinkerHotfixCallback reports a result back into the Cocos2d-x JavaScript layer.
 */
package com.tencent.abcmouse.tinkerhotfix;

import android.content.Intent;

import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.lib.e.a_2;
import com.tencent.tinker.lib.e.c_2;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class ABCTinkerUtils {
    private static final String TAG = "ABCTinkerUtils";
    /**
     * Set to true only at the very end of installTinker, so a call that throws before then leaves
     * it false and a later call goes through again.
     */
    private static boolean isInstalled = false;

    static void installTinker(ApplicationLike applicationLike) {
        if (isInstalled) {
            a_2.b(TAG, "install tinker, but has installed, ignore");
            return;
        }

        c_2 ts;
        ts = c_2.a(applicationLike.getApplication());
        ts.a(true);

        com.tencent.tinker.lib.d.c_2.a(applicationLike, new TinkerLoadReporter(applicationLike.getApplication()),
                new TinkerPatchReporter(applicationLike.getApplication()),
                new TinkerPatchListener(applicationLike.getApplication()),
                ABCTinkerResultService.class,
                new com.tencent.tinker.lib.b.f());

        com.tencent.tinker.lib.d.a_2 tinker = com.tencent.tinker.lib.d.a_2.a(applicationLike.getApplication());
        // These three values are read only to build the log line below.
        String sysVer = tinker.a().a("patchVersion");
        String tinkerPackVer = tinker.a().a("TINKER_ID");
        String tinkerNewVer = tinker.a().a("NEW_TINKER_ID");
        a_2.d(TAG, "currentVersion " + com.tencent.tinker.lib.d.b_2.a(applicationLike) + " "
                        + AppConfig.getReleaseVersion() + " " + AppConfig.getVersionId() + " "
                        + AppConfig.getVersionName() + " " + AppConfig.getVersionCode() + " "
                        + AppConfig.getQUA() + " " + AppConfig.getBuildNumber() + " "
                        + sysVer + " " + tinkerPackVer + " " + tinkerNewVer);

        isInstalled = true;
    }

    public static String getTinkerId() {
        com.tencent.tinker.lib.d.a_2 tinker = com.tencent.tinker.lib.d.a_2.a(ABCApplicationLike.getInstance().getApplication());
        String sysVer = tinker.a().a("patchVersion");
        String tinkerPackVer = tinker.a().a("TINKER_ID");
        String tinkerId = tinker.a().a("NEW_TINKER_ID");

        // A missing id is handled both as null and as the literal string "null". Example: a
        // version id of "1.2.3:45" splits at the colon and gives "tinker_id_1.2.3base". An id with
        // no colon is used whole.
        if (tinkerId == null || tinkerId.equals("null")) {
            tinkerId = "tinker_id_" + AppConfig.getVersionId().split(":")[0] + "base";
        }

        return tinkerId;
    }

    public static void applyPatch(final String path, final String patchName) {
        Logger.info(TAG, "applyPatch " + path + " " + patchName);

        File file = new File(path);
        // A directory is scanned in listFiles order and only the first name containing ".patch" is
        // applied. A plain file is applied only if its own name contains ".patch"; otherwise
        // nothing happens and no callback is sent.
        if (file.isDirectory()) { // 目录中查找补丁文件
            File[] files = file.listFiles();
            for (File child : files) {
                Logger.info(TAG, "applyPatch " + child.getAbsolutePath());

                if (child.getName().contains(".patch")) {
                    com.tencent.tinker.lib.d.c_2.a(ABCApplicationLike.getInstance().getApplication(), child.getAbsolutePath());
                    break; // 只支持一个补丁
                }
            }
        } else if (file.isFile()) {
            if (file.getName().contains(".patch")) { // 只拿出补丁文件
                com.tencent.tinker.lib.d.c_2.a(ABCApplicationLike.getInstance().getApplication(), file.getAbsolutePath());
            }
        } else {
            Logger.info(TAG, "patch apk file not exists");

            // Only a path that is neither a file nor a directory reports failure to the script
            // layer from here; the other branches send no callback in this method.
            tinkerHotfixCallback(false);
        }
    }

    public static void tinkerHotfixCallback(final boolean success) {
        // Cocos2dxJavascriptJavaBridge.evalString must run on the Cocos2d-x GL thread, so the call
        // is posted there rather than run on the caller's thread.
        Cocos2dxHelper.runOnGLThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The boolean is inserted as the text 'true' or 'false'. The window &&
                            // ... checks make the script do nothing when TinkerHotfixUtils or its
                            // callback is not defined.
                            Cocos2dxJavascriptJavaBridge.evalString("window && window.TinkerHotfixUtils && window.TinkerHotfixUtils.tinkerPatchUpdateCallback('" + success + "');");
                        } catch (Exception e) {
                            Logger.error(TAG, "set window.TinkerHotfixUtils failed");
                            Logger.error(TAG, e.getMessage());
                        }
                    }
                }
        );
    }

    public static void startABCTinkerTestActivity() {
        Intent intent = new Intent(GlobalContext.getContext(), ABCTinkerTestActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the global context is not necessarily an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GlobalContext.getContext().startActivity(intent);
    }
}
