package com.tencent.tiny.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells its listeners when the network comes or goes. register is done once per process.
 */
public class NetworkReceiver extends BroadcastReceiver {

    private static final Set<INetworkListener> listeners = new CopyOnWriteArraySet<>();
    private static NetworkReceiver receiver;

    public static synchronized void register(Context context) {
        if (receiver == null) {
            receiver = new NetworkReceiver();
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static void addNetworkListener(INetworkListener listener) {
        listeners.add(listener);
    }

    public static void removeNetworkListener(INetworkListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean available = info != null && info.isConnected();
        for (INetworkListener listener : listeners) {
            listener.onNetworkChange(available);
        }
    }
}
