package com.tencent.abcmouse.util;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.tencent.abcmouse.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work off the caller's thread. A plain Runnable, or a Task of Normal priority, waits its turn
 * on a small pool of background threads; an Immediately task starts at once on a thread of its
 * own, however busy the pool is; a Main task is posted to the main thread, and an Idle task runs
 * on the main thread once its queue has nothing left to do. A Task whose isExecute() is false is
 * not run at all.
 */
public class TaskPool {
    private static final String TAG = "TaskPool";

    private static final ExecutorService NORMAL = Executors.newFixedThreadPool(
            Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4)), threads("TaskPool-"));
    private static final ExecutorService IMMEDIATE = Executors.newCachedThreadPool(threads("TaskPool-now-"));
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static TaskHandle execute(Runnable runnable) {
        TaskHandle handle = new TaskHandle(runnable);
        Task.Priority priority = Task.Priority.Normal;
        if (runnable instanceof Task) {
            Task task = (Task) runnable;
            if (!task.isExecute()) {
                Logger.info(TAG, "task not executed: " + runnable.getClass().getName());
                handle.dispose();
                return handle;
            }
            priority = task.getPriority();
        }
        switch (priority) {
            case Immediately:
                IMMEDIATE.execute(handle);
                break;
            case Main:
                MAIN.post(handle);
                break;
            case Idle:
                // Added from a message of the main queue, so that the looper looks for idle work
                // right after it even when nothing else is queued.
                MAIN.post(() -> Looper.myQueue().addIdleHandler(() -> {
                    handle.run();
                    return false;
                }));
                break;
            default:
                NORMAL.execute(handle);
        }
        return handle;
    }

    private static ThreadFactory threads(final String prefix) {
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * One piece of work handed to the pool. Disposed before it starts, it never runs; disposed
     * while it runs on a background thread, that thread is interrupted.
     */
    public static class TaskHandle implements Runnable {
        private final Runnable runnable;
        private volatile boolean disposed;
        private volatile Thread runner;

        TaskHandle(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            synchronized (this) {
                if (disposed) {
                    return;
                }
                runner = Thread.currentThread();
            }
            try {
                runnable.run();
            } finally {
                synchronized (this) {
                    runner = null;
                    if (disposed) {
                        // the interrupt was meant for this work, not for the thread's next task
                        Thread.interrupted();
                    }
                }
            }
        }

        public synchronized void dispose() {
            disposed = true;
            if (runner != null && runner != Looper.getMainLooper().getThread()) {
                runner.interrupt();
            }
        }

        /** Disposes of the work when lifecycle reaches ON_DESTROY; call it on the main thread. */
        public TaskHandle autoDispose(final Lifecycle lifecycle) {
            if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                dispose();
                return this;
            }
            lifecycle.addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        lifecycle.removeObserver(this);
                        dispose();
                    }
                }
            });
            return this;
        }
    }
}
