package com.tencent.abcmouse.cockroach;

/**
 * What the crash guard installed by CockroachInstaller tells the app. Each method runs on the
 * thread that threw.
 */
public abstract class CrashHandler {

    /** An exception ended a thread other than the main one; the app goes on without that thread. */
    protected abstract void onUncaughtExceptionHappened(Thread thread, Throwable throwable);

    /** An exception thrown on the main looper was caught; the looper goes on with its next message. */
    protected abstract void onBandageExceptionHappened(Throwable throwable);

    /** The main thread threw for the first time: from now on its looper runs inside the guard. */
    protected abstract void onEnterSafeMode();

    /**
     * An exception thrown on the main looper while an activity was being started or resumed, or
     * while the window was being laid out or drawn: the screen may stay black.
     */
    protected abstract void onMayBeBlackScreen(Throwable throwable);
}
