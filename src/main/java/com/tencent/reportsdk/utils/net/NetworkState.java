/*
 * Keeps the current network type as a string in one static volatile field. registerReceiver reads
 * it once at once and again on each connectivity broadcast. getNetworkState returns the last
 * stored value without asking the system.
 */
package com.tencent.reportsdk.utils.net;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 当前网络类型（"wifi"、"mobile"、"other"，无网络为 "none"），随系统网络变化广播更新；注册前为 "unknown"
 */
public final class NetworkState {

    /**
     * volatile because the receiver writes it on the main thread while readers may be on any
     * thread.
     */
    private static volatile String sNetworkState = "unknown";

    private NetworkState() {
    }

    public static void registerReceiver(Application application) {
        final ConnectivityManager manager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read right away so that callers see a real value before the first broadcast arrives.
        sNetworkState = readState(manager);
        // Each call registers a new receiver, and nothing here unregisters it.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sNetworkState = readState(manager);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static String getNetworkState() {
        return sNetworkState;
    }

    private static String readState(ConnectivityManager manager) {
        // A null manager counts as no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }
}
