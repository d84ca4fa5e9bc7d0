// Stand-in for the WNS base library's NetworkDash: the active network, APN and operator, read from
// ConnectivityManager and TelephonyManager; listeners hear each change of the active network.
package com.tencent.base.os.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tencent.base.Global;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkDash {
    private static final List<NetworkStateListener> listeners = new CopyOnWriteArrayList<>();
    private static NetworkState lastState;

    public static NetworkState getCurrState() {
        ConnectivityManager cm = (ConnectivityManager) Global.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null) {
            return new NetworkState(NetworkType.NONE, false, "");
        }
        String apn = info.getType() == ConnectivityManager.TYPE_MOBILE && info.getExtraInfo() != null
                ? info.getExtraInfo().toLowerCase(Locale.US) : "";
        return new NetworkState(typeOf(info), info.isConnected(), apn);
    }

    private static NetworkType typeOf(NetworkInfo info) {
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                break;
            default:
                return NetworkType.OTHERS;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.MOBILE_4G;
            default:
                return NetworkType.MOBILE_3G;
        }
    }

    public static String getApnName() {
        return getCurrState().getApnName();
    }

    public static ServiceProvider getProvider() {
        TelephonyManager tm = (TelephonyManager) Global.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return ServiceProvider.fromOperator(tm == null ? null : tm.getSimOperator());
    }

    public static AccessPoint getAccessPoint() {
        return new AccessPoint(getApnName(), getProvider());
    }

    public static synchronized void addListener(NetworkStateListener listener) {
        if (lastState == null) {
            lastState = getCurrState();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onNetworkChanged();
                }
            };
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            if (Build.VERSION.SDK_INT >= 33) {
                Global.getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                Global.getContext().registerReceiver(receiver, filter);
            }
        }
        listeners.add(listener);
    }

    private static void onNetworkChanged() {
        NetworkState oldState;
        NetworkState newState = getCurrState();
        synchronized (NetworkDash.class) {
            oldState = lastState;
            if (newState.equals(oldState)) {
                return;
            }
            lastState = newState;
        }
        for (NetworkStateListener listener : listeners) {
            listener.onNetworkStateChanged(oldState, newState);
        }
    }
}
