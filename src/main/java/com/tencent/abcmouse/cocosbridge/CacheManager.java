/*
 * Clears and measures the app's caches. clearCache deletes each directory in baseCacheDirs on a
 * TaskPool worker, then cancels downloads and clears the asset bundle cache; separately it clears
 * the web view cache on the UI thread of the Cocos activity, if one exists. clearUnityCache does
 * the same for the external cache directory only and skips the asset bundle step. getCacheSize
 * adds up file sizes under baseCacheDirs in megabytes, on the calling thread.
 */
package com.tencent.abcmouse.cocosbridge;

import com.tencent.abcmouse.downloader.ABCFileDownloader;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.FileUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.TaskPool;
import com.tencent.abcmouse.util.assetbundle.ABHandler;
import com.tencent.smtt.sdk.QbSdk;

import java.io.File;
import java.text.DecimalFormat;

import org.cocos2dx.lib.Cocos2dxHelper;

public class CacheManager {
    private static final String TAG = "CacheManager";

    /**
     * Resolved once when the class loads, and nothing here reassigns it, so later calls reuse the
     * same list.
     */
    static String[] baseCacheDirs = StoragePaths.getCacheDirs(GlobalContext.getContext());

    public static void clearCache() {
        Logger.info(TAG, "clearCache()");
        // Runs off the caller's thread, so the method returns before anything is deleted, and the
        // web view clearing posted below may finish first.
        TaskPool.execute(()->{
            boolean isSuccess = true;
            // 一旦删除失败，后续目录不再删除
            for (String dir : baseCacheDirs) {
                isSuccess = isSuccess && FileUtils.deleteDirectory(dir);
            }

            ABCFileDownloader.cancelAllDownload();
            ABHandler.clearCache();
            Logger.info(TAG, "delete isSuccess = " + isSuccess);
        });
        // Web view cache clearing is posted to the UI thread; with no Cocos activity it is skipped
        // entirely.
        if (Cocos2dxHelper.getActivity() != null) {
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Exceptions are logged and swallowed, so a failure here does not escape the
                    // UI thread's Runnable.
                    try {
                        QbSdk.clearAllWebViewCache(GlobalContext.getContext(), false);
                    }catch (Exception e) {
                        Logger.info(TAG, "clearAllWebViewCache exception", e);
                    }
                }
            });
        }
    }

    public static void clearUnityCache() {
        Logger.info(TAG, "clearUnityCache()");
        TaskPool.execute(()->{
            // Only the external cache directory is removed here; baseCacheDirs and the asset
            // bundle cache are left as they are.
            boolean isSuccess = FileUtils.deleteDirectory(StoragePaths.getExternalCacheDir(GlobalContext.getContext()));
            ABCFileDownloader.cancelAllDownload();
            Logger.info(TAG, "delete isSuccess = " + isSuccess);
        });

        if (Cocos2dxHelper.getActivity() != null) {
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        QbSdk.clearAllWebViewCache(GlobalContext.getContext(), false);
                    }catch (Exception e) {
                        Logger.info(TAG, "clearAllWebViewCache exception", e);
                    }
                }
            });
        }
    }

    public static String getCacheSize() {
        Logger.info(TAG, "getCacheSize()");
        // Sizes are megabytes as floats; for example, two files of 1,572,864 bytes each give 1.5 +
        // 1.5 = 3.0, which is returned as "3.0".
        float total = 0;
        for (String baseDir : baseCacheDirs) {
            total += getDirSize(new File(baseDir));
        }
        // An exact zero, including the case where no directory exists, returns "0" rather than
        // "0.0".
        if (total == 0) {
            return "0";
        } else {
            // The pattern always shows one decimal and at least one integer digit: 12.345 becomes
            // "12.3", and a nonzero 0.04 becomes "0.0".
            DecimalFormat df = new DecimalFormat("##0.0");
            return df.format(total);
        }
    }

    /**
     * Recursive sum of file lengths in megabytes. A missing path counts as 0, and so does a
     * directory whose listFiles returns null, as it does on an I/O error.
     */
    private static float getDirSize(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File children[] = file.listFiles();
                float size = 0;
                if(children != null) {
                    for (File f : children) {
                        size += getDirSize(f);
                    }
                }
                return size;
            } else {
                // Each file is converted before summing, so many small files add up float rounding
                // error; 524,288 bytes gives 0.5.
                float size = (float) file.length() / 1024 / 1024;
                return size;
            }
        } else {
            return 0.0f;
        }
    }
}
