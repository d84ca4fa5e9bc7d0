/*
 * Eager singleton that remembers the most recently resumed activity through a weak reference, so
 * holding it does not keep that activity alive. getCurrentActivity returns null if no activity was
 * set or the last one has been collected.
 */
package com.tencent.abcmouse;

import android.app.Activity;

import java.lang.ref.WeakReference;

import org.cocos2dx.javascript.AppActivity;

public class AppActivityManager {
    private static AppActivityManager instance = new AppActivityManager();
    private static String tag = "AppActivityManager";

    private WeakReference<Activity> currentActivity;

    private AppActivityManager() {

    }

    public static AppActivityManager getInstance() {

        return instance;
    }

    /**
     * True only for the game's AppActivity class or its subclasses.
     */
    public static boolean isAppActivity(Activity activity) {
        return activity instanceof AppActivity;
    }

    public Activity getCurrentActivity() {
        if (currentActivity != null) {
            return currentActivity.get();
        }

        return null;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }
}
