/*
 * Tracks activity lifecycles across the app and tells registered listeners when the app moves to
 * the foreground or background, and when a second activity is created or destroyed. The first
 * register call attaches one shared callbacks object to the Application, and later calls only add
 * listeners. The callbacks count started and created activities and notify listeners when those
 * counts change in set ways. They also record each resumed activity in AppActivityManager.
 */
package com.tencent.abcmouse;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tencent.abcmouse.util.GlobalContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleDispatcher {

    private static boolean registered = false;
    private static List<FrontBackListener> listeners;
    /**
     * Both counters start at zero when the callbacks are attached, so activities created before
     * the first register call are not counted.
     */
    private static Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        private int startedCount;
        private int createdCount;
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // The count is checked before the increment, so listeners fire when it goes from one
            // to two, that is, when a second activity is created.
            if (createdCount == 1 && listeners != null && listeners.size() > 0) {
                for (FrontBackListener listener : listeners) {
                    listener.onSecondActivityCreated(activity);
                }
            }
            createdCount++;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
            // Only the change from zero to one signals the foreground, because switching between
            // activities keeps the count above zero.
            if (startedCount == 1) {
                if (listeners != null && listeners.size() > 0) {
                    for (FrontBackListener listener : listeners) {
                        listener.onFront();
                    }
                }
            }

        }

        @Override
        public void onActivityResumed(Activity activity) {
            AppActivityManager.getInstance().setCurrentActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
            if (startedCount == 0) {
                if (listeners != null && listeners.size() > 0) {
                    for (FrontBackListener listener : listeners) {
                        listener.onBack();
                    }
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            createdCount--;
            // The count is checked after the decrement, so this fires when it drops from two to
            // one.
            if (createdCount == 1 && listeners != null && listeners.size() > 0) {
                for (FrontBackListener listener : listeners) {
                    listener.onSecondActivityDestroyed(activity);
                }
            }
        }
    };

    public static void register(FrontBackListener listener) {
        if (!registered) {
            registered = true;
            // The global context must be the Application instance, or this cast throws.
            Application application = (Application) GlobalContext.getContext();
            application.registerActivityLifecycleCallbacks(callbacks);
        }
        if (listeners == null) {
            // A copy-on-write list lets a listener unregister from inside a callback while the
            // list is being iterated.
            listeners = new CopyOnWriteArrayList<>();
        }
        // Adding the same listener twice is ignored, so each listener is called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

    }

    public static void unRegister(FrontBackListener listener) {
        if (listener != null && listeners != null && listeners.size() > 0) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    public interface FrontBackListener {
        /**
         * 当从后台回到前台的时候回调此方法
         */
        void onFront();

        /**
         * 当从前台退到后台的时候回调此方法
         */
        void onBack();

        void onSecondActivityCreated(Activity activity);

        void onSecondActivityDestroyed(Activity activity);
    }
}
