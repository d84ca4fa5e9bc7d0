/*
 * Checks the task pool's scheduling rules under Robolectric. An Immediately task must start while
 * sixteen plain jobs are blocked on a latch. Main work must run on the main looper and Idle work
 * after it, and a task whose execute flag is false must never run. Work bound to a lifecycle with
 * autoDispose is dropped when the owner is destroyed before the looper reaches it. Main-looper
 * work runs only when the test drains the looper by hand with shadowOf(...).idle().
 */
package com.tencent.abcmouse.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskPoolTest {

    /**
     * Builds a Task whose priority and execute flag are fixed by the arguments and whose run just
     * calls work, so each case varies only those two values.
     */
    private static Task task(Task.Priority priority, boolean execute, Runnable work) {
        return new Task() {
            @Override
            public void run() {
                work.run();
            }

            @Override
            public Priority getPriority() {
                return priority;
            }

            @Override
            public boolean isExecute() {
                return execute;
            }
        };
    }

    @Test
    public void tasksRunByTheirPriorityAndOnlyWhenExecutable() throws Exception {
        // a busy pool does not hold back an Immediately task
        CountDownLatch release = new CountDownLatch(1);
        // All sixteen jobs wait on release and stay blocked until release.countDown below, so
        // whatever threads they hold stay busy while the Immediately task is submitted.
        for (int i = 0; i < 16; i++) {
            TaskPool.execute(() -> {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        CountDownLatch started = new CountDownLatch(1);
        TaskPool.execute(task(Task.Priority.Immediately, true, started::countDown));
        // Waits at most five seconds. If the Immediately task were queued behind the blocked jobs,
        // started would never reach zero and the assertion would fail.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Releasing the blocked jobs only after the check lets them finish instead of holding
        // threads into the next part of the test.
        release.countDown();

        // Main runs on the main thread, Idle once the main queue has nothing left, a task that is
        // not executable never
        List<String> ran = new ArrayList<>();
        // Idle is submitted before Main, yet the expected order is main then idle, so the order
        // must come from priority and not from submission order.
        TaskPool.execute(task(Task.Priority.Idle, true, () -> ran.add("idle")));
        TaskPool.execute(task(Task.Priority.Main, true,
                () -> ran.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "elsewhere")));
        TaskPool.execute(task(Task.Priority.Main, false, () -> ran.add("not executable")));
        // Main and Idle work queued on the main looper runs only during this drain.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("main", "idle"), ran);
    }

    @Test
    public void workNotStartedByDestroyIsDropped() {
        // The one-element array lets the owner lambda return a registry that is built after it,
        // since LifecycleRegistry's constructor needs the owner first.
        LifecycleRegistry[] registry = new LifecycleRegistry[1];
        LifecycleOwner owner = () -> registry[0];
        registry[0] = new LifecycleRegistry(owner);
        registry[0].handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        List<String> ran = new ArrayList<>();

        // Only this task is bound to the registry. ON_DESTROY is sent before the looper is
        // drained, so it never gets a chance to run, while the unbound "kept" task does.
        TaskPool.execute(task(Task.Priority.Main, true, () -> ran.add("dropped"))).autoDispose(registry[0]);
        TaskPool.execute(task(Task.Priority.Main, true, () -> ran.add("kept")));
        registry[0].handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("kept"), ran);
    }
}
