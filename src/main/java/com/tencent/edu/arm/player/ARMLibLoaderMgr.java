/*
 * Loads the player's native libraries once per process under a class lock and keeps two flags that
 * every guarded native call checks: whether the loading step has run, and whether any library
 * failed. The default loader catches each failure, clears the success flag, logs the stack trace
 * and passes it to an optional callback, so loading continues with the remaining libraries.
 */
package com.tencent.edu.arm.player;

import android.util.Log;

import com.tencent.edu.arm.player.log.ARMLog;
import com.tencent.edu.arm.player.misc.HttpsBlacklist;

public class ARMLibLoaderMgr {
    private static final String TAG = "ARMLibLoaderMgr";

    /**
     * volatile so that readers outside the lock see the update. It is set true after all six load
     * calls, even when some of them failed.
     */
    private static volatile boolean sIsLibLoaded = false;
    /**
     * Starts true, and only the default loader sets it to false; a custom loader that throws
     * leaves it true and propagates the error out of loadLibrariesOnce.
     */
    private static boolean sLoadLibSuccess = true;
    /**
     * Only failures that happen after this callback is set are reported through it.
     */
    private static IOnLoadLibError sOnLoadLibError;
    public interface IOnLoadLibError {
        void loadSoError(String exception);
    }

    private static final ARMLibLoader sLocalLibLoader = new ARMLibLoader() {
        @Override
        public void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException {
            try {
                System.loadLibrary(libName);
            } catch (Throwable e) {
                sLoadLibSuccess = false;
                String exception = Log.getStackTraceString(e);
                ARMLog.e(TAG, exception);
                if (sOnLoadLibError != null) {
                    sOnLoadLibError.loadSoError(exception);
                }
            }
        }
    };

    public static void loadLibrariesOnce(ARMLibLoader libLoader) {
        ARMLog.i(TAG, "ARMPLAYER_AAR_VERSION:%s", "5.3_5_weakNet_fix_bug");
        // The class lock makes concurrent first calls load the libraries only once; every later
        // call just logs.
        synchronized (ARMLibLoaderMgr.class) {
            if (!sIsLibLoaded) {
                if (libLoader == null) {
                    libLoader = sLocalLibLoader;
                }

                libLoader.loadLibrary("marsxlog");
                libLoader.loadLibrary("crypto.1.1");
                libLoader.loadLibrary("ssl.1.1");
                libLoader.loadLibrary("curl");
                libLoader.loadLibrary("armffmpeg");
                libLoader.loadLibrary("armplayer");
                sIsLibLoaded = true;
            }
        }
        ARMLog.i(TAG, "ARMPLAYER_AAR_VERSION:%s loadLibSuccess:%s name:%s",
                "5.3_5_weakNet_fix_bug", sLoadLibSuccess, HttpsBlacklist.getMachineName());
    }

    public static void setLoadSoException(IOnLoadLibError onLoadLibError) {
        sOnLoadLibError = onLoadLibError;
    }

    /**
     * Reports only that the loading step finished, not that it succeeded; loadSoSuccess gives
     * that.
     */
    public static boolean loadSo() {
        return sIsLibLoaded;
    }

    public static boolean loadSoSuccess() {
        return sLoadLibSuccess;
    }

}
