/*
 * Tracks whether the app is in the foreground by counting started activities in one lifecycle
 * callback object, which register installs on the Application the first time it is called.
 * Listeners live in a static list shared by register, unRegister and that callback. When the
 * started count rises from 0 to 1 each listener's onFront runs, and when it falls back to 0 each
 * onBack runs, in registration order.
 */
package com.tencent.tiny.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppFrontBackHelper {

    /**
     * Set on the first register call so the lifecycle callbacks are installed at most once,
     * however many listeners register.
     */
    private static boolean hasInit;

    /**
     * Created lazily by register and null until then, which the callback and unRegister both check
     * before use.
     */
    private static List<IAppStatusListener> mListeners;

    private static Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        private int activityCreateCount;

        // Number of activities between onStart and onStop; moving from one activity to another
        // starts the new one before stopping the old, so the count goes 1, 2, 1 and neither
        // notification fires.
        private int activityStartCount;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activityCreateCount++;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            activityStartCount++;
            // 数值从0变到1说明是从后台切到前台
            if (activityStartCount == 1) {
                if (mListeners != null && mListeners.size() > 0) {
                    for (IAppStatusListener observer : mListeners) {
                        observer.onFront();
                    }
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityStartCount--;
            // 数值从1到0说明是从前台切到后台
            if (activityStartCount == 0) {
                if (mListeners != null && mListeners.size() > 0) {
                    for (IAppStatusListener observer : mListeners) {
                        observer.onBack();
                    }
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activityCreateCount--;
        }
    };

    /**
     * 注册应用前后台切换监听器
     * @param application
     * @param listener
     */
    public static void register(Application application, IAppStatusListener listener) {
        if (!hasInit) {
            hasInit = true;
            if (application != null) {
                application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
            }
        }

        if (mListeners == null) {
            mListeners = new ArrayList<>();
        }
        // Duplicates by equals are skipped, so a listener registered twice is still notified once
        // per transition.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * 注销应用前后台切换监听器
     * @param listener
     */
    public static void unRegister(IAppStatusListener listener) {
        if (listener != null && mListeners != null && mListeners.size() > 0 && mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    public interface IAppStatusListener {

        /**
         * 应用从后台切换到前台
         */
        void onFront();

        /**
         * 应用从前台切换到后台
         */
        void onBack();
    }

}
