// Stand-in for the qmsp security SDK's SdkCore, whose work is in its native library: it keeps what
// init was given and answers ready until stopped.
package com.tencent.qmsp.sdk.core;

import android.content.Context;

public class SdkCore {
    private static volatile boolean debugMode;
    private static volatile boolean ready;
    private static volatile String qua;
    private static volatile String qimei;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** 0: started. */
    public static int init(Context context, String appQua, String appQimei, String debugKey, String releaseKey) {
        qua = appQua;
        qimei = appQimei;
        ready = true;
        return 0;
    }

    public static void stop() {
        ready = false;
    }

    public static boolean isReady() {
        return ready;
    }

    public static String info() {
        return "qua=" + qua + "&qimei=" + qimei + "&ready=" + ready + "&debug=" + debugMode;
    }
}
