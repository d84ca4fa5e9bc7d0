/*
 * executeTask creates the shared instance on first use and hands each task to its pool of three
 * threads, so up to three tasks run at once and the rest wait in the queue.
 */
package com.quanozo.saassdk;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskExecutor {

    public final Executor backgroundExecutor;

    /**
     * Instead of running a command, queues it on the main looper.
     */
    public static class MainThreadExecutor implements Executor {
        public Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mainHandler.post(command);
        }
    }

    public static TaskExecutor instance;

    public TaskExecutor(Executor diskExecutor, Executor networkExecutor, Executor mainThreadExecutor) {
        backgroundExecutor = networkExecutor;
    }

    public static void executeTask(Runnable task) {
        if (instance == null) {
            instance = new TaskExecutor(Executors.newSingleThreadExecutor(), Executors.newFixedThreadPool(3), new MainThreadExecutor());
        }
        instance.backgroundExecutor.execute(task);
    }
}
