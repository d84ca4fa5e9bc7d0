// Stand-in for Tinker's TinkerApplication: the manifest's Application runs the loader named by
// loaderClassName, builds the delegate named by delegateClassName by reflection, and hands it the
// application's lifecycle, so that the delegate runs the app's start.
package com.tencent.tinker.loader.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;

import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.loader.TinkerLoader;

public abstract class TinkerApplication extends Application {
    private final int tinkerFlags;
    private final String delegateClassName;
    private final String loaderClassName;
    private final boolean tinkerLoadVerifyFlag;
    private ApplicationLike delegate;

    protected TinkerApplication(int tinkerFlags, String delegateClassName, String loaderClassName,
                                boolean tinkerLoadVerifyFlag) {
        this.tinkerFlags = tinkerFlags;
        this.delegateClassName = delegateClassName;
        this.loaderClassName = loaderClassName;
        this.tinkerLoadVerifyFlag = tinkerLoadVerifyFlag;
    }

    public int getTinkerFlags() {
        return tinkerFlags;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        long startElapsedTime = SystemClock.elapsedRealtime();
        long startMillisTime = System.currentTimeMillis();
        Intent loadResult = loadTinker();
        try {
            delegate = (ApplicationLike) Class.forName(delegateClassName, false, getClassLoader())
                    .getConstructor(Application.class, int.class, boolean.class, long.class, long.class, Intent.class)
                    .newInstance(this, tinkerFlags, tinkerLoadVerifyFlag, startElapsedTime, startMillisTime, loadResult);
        } catch (ReflectiveOperationException e) {
            // Tinker's TinkerApplication catches any Throwable while creating the delegate and
            // rethrows it as a TinkerRuntimeException. This stub catches only reflection failures,
            // so a delegate class that is not an ApplicationLike fails with the plain
            // ClassCastException.
            throw new IllegalStateException("can't create the delegate " + delegateClassName, e);
        }
        delegate.onBaseContextAttached(base);
    }

    private Intent loadTinker() {
        try {
            Object loader = Class.forName(loaderClassName, false, getClassLoader()).newInstance();
            return (Intent) loader.getClass().getMethod("tryLoad", TinkerApplication.class).invoke(loader, this);
        } catch (Throwable t) {
            Intent result = new Intent();
            result.putExtra(TinkerLoader.EXTRA_CODE, TinkerLoader.LOAD_EXCEPTION);
            result.putExtra(TinkerLoader.EXTRA_EXCEPTION, t);
            return result;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        delegate.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        delegate.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        delegate.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        delegate.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        delegate.onConfigurationChanged(newConfig);
    }
}
