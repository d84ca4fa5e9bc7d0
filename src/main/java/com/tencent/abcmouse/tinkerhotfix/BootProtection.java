/*
 * Counts crashes that happen early in startup and, after five counted crashes in consecutive
 * launches, reports the crash, uploads logs, clears the cache and resets the count. The
 * constructor records the start time and starts a background task that sleeps for the 10-second
 * window, then writes zero if no crash was seen. onCrash increments the count, which is kept in a
 * file under the global external directory so it survives restarts, but it does so only inside
 * that window. The reset and onCrash lock the same instance, so they never interleave.
 */
package com.tencent.abcmouse.tinkerhotfix;

import android.util.Log;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.cocosbridge.CacheManager;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.DcReport;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.TaskPool;
import com.tencent.abcmouse.widget.LogUploaderUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class BootProtection {
    private final long crashWindowMs = 10000;
    private final int maxCrashCount = 5;
    private String tag = "ABCBootProtection";
    private long startTime = 0;
    /**
     * Set by the timer task whether it slept the full window or was interrupted, and from then on
     * onCrash ignores every crash.
     */
    private volatile boolean finished = false;
    private volatile boolean crashed = false;

    private String counterFileName = "ABCBootProtectionCounter";
    private File counterFile;

    BootProtection() {
        startTime = new Date().getTime();
        Log.i(tag, "startTime " + startTime);

        // The name is joined to the directory without a separator, so it depends on the directory
        // path already ending in one.
        counterFileName = StoragePaths.getGlobalExternalDir() + counterFileName;
        Log.i(tag, "cache file name " + counterFileName);
        counterFile = new File(counterFileName);

        TaskPool.execute(() -> {
            try {
                Thread.sleep(crashWindowMs);
                // 时间窗口内未发生崩溃，计数清零
                synchronized (BootProtection.this) {
                    if (!crashed) {
                        writeCrashCount(0);
                    }
                }
                Log.d(tag, "time up " + crashed);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                finished = true;
            }
        });
    }

    synchronized void onCrash(Throwable ex) {
        long currentTime = new Date().getTime();

        // Example: a crash 9,999 ms after construction is counted; a crash at 10,000 ms or later,
        // or after the timer task has ended, is ignored.
        if (finished || (currentTime - startTime) >= crashWindowMs) {
            return;
        }

        crashed = true;

        int count = this.readCrashCount();
        count++;
        // Example: a stored count of 4 becomes 5 and reaches maxCrashCount. That triggers the
        // reports and the cache clear, and 0 is written back so the next launch starts fresh.
        if (count >= maxCrashCount) {
            Logger.info(tag, "crash reach max crash time.");

            // DC上报
            DcReport.report(false, "", "", "", "",
                    "BootCrashExceptionMax", "", "",
                    ""+ex.toString(), "异常：" + Log.getStackTraceString(ex),
                    tag);

            // 日志上报
            LogUploaderUtils.uploadLog(Account.masterId, 8);

            // 清空缓存
            CacheManager.clearCache();

            // 计数清零
            this.writeCrashCount(0);
        } else {
            Logger.info(tag, "crash time++ " + count);

            this.writeCrashCount(count);
        }
    }

    private File getCounterFile() throws IOException {
        if (counterFile == null) {
            counterFile = new File(counterFileName);
        }

        if (!counterFile.exists()) {
            boolean ok = counterFile.createNewFile();
            Log.d(tag, "create file " + ok);
        }

        return counterFile;
    }

    private int readCrashCount() {
        int count = 0;
        FileReader fileReader = null;
        int readid = 0;
        try {
            fileReader = new FileReader(getCounterFile());

            // The count is stored as one character. read() returns that character's code, or -1
            // for an empty, just-created file, which leaves count at 0.
            readid = fileReader.read();
            Logger.info(tag, "readFile success " + readid);
            if (readid >= 0) {
                count = readid;
            }
        } catch (IOException e) {
            Logger.info(tag, "readFile failed " + e.toString());
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    Logger.info(tag, "readFile close failed " + e.toString());
                }
            }
        }

        return count;
    }

    private void writeCrashCount(int count) {
        FileWriter caceFileWriter = null;
        try {
            caceFileWriter = new FileWriter(getCounterFile());

            // write(int) writes a single character whose code is count, which is the form
            // readCrashCount reads back with one read().
            caceFileWriter.write(count);
            caceFileWriter.close();

            Logger.info(tag, "writeFile success " + count);
        } catch (IOException e) {
            Logger.info(tag, "writeFile failed " + e.toString());
        }
    }
}
