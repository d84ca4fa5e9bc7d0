/*
 * Singleton that runs Runnables on the Android main thread by posting them to a Handler bound to
 * the main Looper.
 */
package com.tencent.abcmouse.wslive.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor {
    private static MainThreadExecutor instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mainHandler.post(command);
        }
    };

    private MainThreadExecutor() {
    }

    public static MainThreadExecutor getInstance() {
        if (instance == null) {
            instance = new MainThreadExecutor();
        }
        return instance;
    }

    /**
     * Always queues the task, even when called on the main thread, so it runs after the current
     * message instead of inline.
     */
    public void runOnMainThread(Runnable runnable) {
        executor.execute(runnable);
    }

}
