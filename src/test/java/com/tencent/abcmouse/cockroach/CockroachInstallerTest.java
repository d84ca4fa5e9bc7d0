/*
 * Tests CockroachInstaller.loopSafely with a CrashHandler that records each callback as a line of
 * text in heard. A thread of the test's own prepares a looper and posts four messages: three that
 * throw and one that counts a latch down. It then hands its loop to loopSafely. The test thread
 * waits for the latch and checks which callback each exception reached, and in what order. A plain
 * exception and one thrown from ActivityThread.performPauseActivity both count as bandaged. One
 * thrown from ViewRootImpl.performTraversals counts as a possible black screen. No uncaught or
 * safe-mode callback is expected.
 */
package com.tencent.abcmouse.cockroach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CockroachInstallerTest {

    /**
     * Written on the looper thread and read on the test thread, so a thread-safe list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Each callback records its kind with the thread name or message, so one string comparison
     * checks kinds, messages and order.
     */
    private final CrashHandler handler = new CrashHandler() {
        @Override
        protected void onUncaughtExceptionHappened(Thread thread, Throwable throwable) {
            heard.add("uncaught " + thread.getName() + " " + throwable.getMessage());
        }

        @Override
        protected void onBandageExceptionHappened(Throwable throwable) {
            heard.add("bandage " + throwable.getMessage());
        }

        @Override
        protected void onEnterSafeMode() {
            heard.add("safe mode");
        }

        @Override
        protected void onMayBeBlackScreen(Throwable throwable) {
            heard.add("black screen " + throwable.getMessage());
        }
    };

    /**
     * Robolectric's own main looper swallows what its messages throw, so the guard's loop runs on a
     * looper thread of the test's: as on the device's main thread, each exception reaches the
     * handler and the messages after it still run.
     */
    @Test
    public void looperGoesOnAfterExceptions() throws Exception {
        CountDownLatch laterMessageRan = new CountDownLatch(1);
        Thread thread = new Thread(() -> {
            // The looper must be prepared on this thread before a Handler can be bound to it.
            Looper.prepare();
            Handler looper = new Handler(Looper.myLooper());
            looper.post(() -> {
                throw new IllegalStateException("in a message");
            });
            looper.post(() -> {
                RuntimeException drawing = new RuntimeException("while drawing");
                // The only stack frame is a ViewRootImpl.performTraversals call, which the
                // expected list pairs with the black-screen callback.
                drawing.setStackTrace(new StackTraceElement[]{
                        new StackTraceElement("android.view.ViewRootImpl", "performTraversals", null, -1)});
                throw drawing;
            });
            looper.post(() -> {
                RuntimeException pausing = new RuntimeException("while pausing");
                pausing.setStackTrace(new StackTraceElement[]{
                        new StackTraceElement("android.app.ActivityThread", "performPauseActivity", null, -1)});
                throw pausing;
            });
            // Posted last, so it runs only if the loop went on after all three exceptions.
            looper.post(laterMessageRan::countDown);
            // Messages are posted before the loop starts and run in posting order once it does.
            CockroachInstaller.loopSafely(handler);
        }, "looper");
        // Nothing quits this looper, so as a daemon the thread does not hold the JVM open after
        // the test.
        thread.setDaemon(true);
        thread.start();

        // The latch counts down only after the loop has survived all three throws; the wait gives
        // up after 10 seconds.
        assertTrue(laterMessageRan.await(10, TimeUnit.SECONDS));
        // The pausing exception is heard as a bandage, not a black screen, and no uncaught or
        // safe-mode entry appears.
        assertEquals("[bandage in a message, black screen while drawing, bandage while pausing]", heard.toString());
    }
}
