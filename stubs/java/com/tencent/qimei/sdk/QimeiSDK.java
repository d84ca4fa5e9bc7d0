// Stand-in for the Qimei SDK's QimeiSDK (device ids from Tencent's id service): the ids are made
// at random on first use and kept in the app's preferences, so they last as long as the install.
package com.tencent.qimei.sdk;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class QimeiSDK {
    private static QimeiSDK instance;

    public static synchronized QimeiSDK getInstance(String appKey) {
        if (instance == null) {
            instance = new QimeiSDK();
        }
        return instance;
    }

    /** Null until the application exists. */
    public synchronized Qimei getQimei() {
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences("qimei_stand_in", Context.MODE_PRIVATE);
        String qimei36 = prefs.getString("qimei36", null);
        String qimei16 = prefs.getString("qimei16", null);
        if (qimei36 == null || qimei16 == null) {
            qimei36 = UUID.randomUUID().toString();
            qimei16 = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString("qimei36", qimei36).putString("qimei16", qimei16).commit();
        }
        return new Qimei(qimei16, qimei36);
    }
}
