// Stand-in for the WNS base library's Global: the application context the other com.tencent.base
// stand-ins read Android's facts from (the one init gives, else the running application).
package com.tencent.base;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.util.Map;

public class Global {
    private static volatile Context context;

    /** The host's callbacks serve WNS features that no stand-in has, so only the context is kept. */
    public static void init(Context ctx, HostInterface hostInterface) {
        context = ctx;
    }

    public static Context getContext() {
        Context ctx = context;
        return ctx != null ? ctx : ActivityThread.currentApplication();
    }

    public static AssetManager getAssets() {
        return getContext().getAssets();
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    public interface HostInterface {
        String getVersionName();

        void setCrashReportUserID(String userId);

        int getVersionCode();

        void showDialog(String title, String content);

        Map<String, String> getBusiDeviceinfos();

        void mailLog(String title, String content);

        int getForegroundNotiIcon();

        AbstractZZReport getZZReport();

        File getWnsLogPath();
    }

    public abstract static class AbstractZZReport {
    }
}
