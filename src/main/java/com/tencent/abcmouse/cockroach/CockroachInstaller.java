package com.tencent.abcmouse.cockroach;

import android.app.Application;
import android.os.Looper;

/**
 * The crash guard. An exception that leaves the main looper does not end the app: the main
 * thread loops again, and the handler hears of each such exception. An exception that ends any
 * other thread goes to the handler and the app goes on.
 */
public class CockroachInstaller {

    public static void install(Application application, final CrashHandler handler) {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                if (thread != Looper.getMainLooper().getThread()) {
                    handler.onUncaughtExceptionHappened(thread, throwable);
                    return;
                }
                // The main looper has died with this exception: the main thread runs it again here.
                handler.onEnterSafeMode();
                deliver(handler, throwable);
                loopSafely(handler);
            }
        });
    }

    /**
     * Runs the calling thread's looper, and again after each exception it throws, until the
     * looper quits.
     */
    static void loopSafely(CrashHandler handler) {
        while (true) {
            try {
                Looper.loop();
                return;
            } catch (Throwable throwable) {
                deliver(handler, throwable);
            }
        }
    }

    private static void deliver(CrashHandler handler, Throwable throwable) {
        if (isMayBeBlackScreen(throwable)) {
            handler.onMayBeBlackScreen(throwable);
        } else {
            handler.onBandageExceptionHappened(throwable);
        }
    }

    /** True when the exception came out of an activity's start or resume, or of laying out or drawing the window. */
    private static boolean isMayBeBlackScreen(Throwable throwable) {
        for (StackTraceElement element : throwable.getStackTrace()) {
            String className = element.getClassName();
            String methodName = element.getMethodName();
            if (("android.app.ActivityThread".equals(className) && (methodName.contains("LaunchActivity")
                    || methodName.contains("StartActivity") || methodName.contains("ResumeActivity")))
                    || ("android.view.ViewRootImpl".equals(className) && methodName.startsWith("perform"))) {
                return true;
            }
        }
        return false;
    }
}
