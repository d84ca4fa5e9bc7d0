package com.tencent.abcmouse.util;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.system.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Records the app's logcat into a file of the log folder (the one the log upload packs), one
 * recording per tag, from start until stop.
 */
public class LogcatFileManager {
    private static final String TAG = "LogcatFileManager";
    private static final LogcatFileManager INSTANCE = new LogcatFileManager();
    private final Map<String, Process> recordings = new HashMap<>();

    public static LogcatFileManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts recording into logcat_&lt;tag&gt;.log; with clear, the log buffer is emptied first so
     * that the file holds only what comes from now on. A tag already recording is left as it is.
     */
    public synchronized void start(String tag, boolean clear) {
        if (recordings.containsKey(tag)) {
            return;
        }
        File file = new File(StoragePaths.getDataDir(), "logcat_" + tag + ".log");
        try {
            if (clear) {
                Runtime.getRuntime().exec(new String[]{"logcat", "-c"}).waitFor();
            }
            recordings.put(tag, Runtime.getRuntime().exec(
                    new String[]{"logcat", "-v", "threadtime", "-f", file.getAbsolutePath()}));
            Logger.info(TAG, "logcat of " + tag + " into " + file);
        } catch (IOException | InterruptedException e) {
            Logger.warn(TAG, "logcat of " + tag + " not recorded", e);
        }
    }

    public synchronized void stop(String tag) {
        Process process = recordings.remove(tag);
        if (process != null) {
            process.destroy();
        }
    }
}
