/*
 * Passes connectivity to a static list of listeners. register installs a single receiver on the
 * application context. Each broadcast reads the active network and calls every listener with
 * whether it is connected. Listeners may be added or removed at any time, before or after
 * registering.
 */
package com.tencent.tiny.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The channel's connectivity watcher: registered once on the application context, it tells each
 * listener whether a network is connected after every connectivity broadcast.
 */
public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Copy-on-write, so listeners can be added or removed, even from inside onNetworkChange, while
     * a broadcast is iterating over the list.
     */
    private static final List<INetworkListener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Guarded by the class lock in register and set before registering, so any later call returns
     * at once.
     */
    private static boolean registered;

    public static synchronized void register(Context context) {
        if (registered || context == null) {
            return;
        }
        registered = true;
        // The receiver is bound to the application context, not to a screen, and nothing here
        // unregisters it.
        context.getApplicationContext().registerReceiver(new NetworkReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void addNetworkListener(INetworkListener listener) {
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void removeNetworkListener(INetworkListener listener) {
        LISTENERS.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No active network and a network that is not yet connected both report false.
        boolean available = info != null && info.isConnected();
        for (INetworkListener listener : LISTENERS) {
            listener.onNetworkChange(available);
        }
    }
}
