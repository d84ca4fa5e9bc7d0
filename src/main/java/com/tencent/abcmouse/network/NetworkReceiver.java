/*
 * Reacts to system network broadcasts. Wi-Fi state and Wi-Fi network changes are only logged,
 * while a connectivity change works out whether a network is connected and of which type. On a
 * Wi-Fi or mobile connection it starts CDN racing and retries the WNS login if no WNS uid is
 * known. It then notifies every registered listener and the Cocos2d-x side through a custom event.
 * Listeners live in one static list shared by all receiver instances.
 */
package com.tencent.abcmouse.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.cdn.CdnRacingUtil;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.wns.CommonWnsUtils;
import com.tencent.abcmouse.wns.WnsInfo;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxHelper;

public class NetworkReceiver extends BroadcastReceiver {

    public static final String TAG = "NetworkReceiver";

    /**
     * Null until the first addNetworkListener call. Duplicates are kept, so a listener added twice
     * is notified twice, and removeNetworkListener drops only one occurrence.
     */
    public static ArrayList<INetworkListener> sNetworkListeners;

    public static void addNetworkListener(INetworkListener listener) {
        if (sNetworkListeners == null) {
            sNetworkListeners = new ArrayList<>();
        }
        sNetworkListeners.add(listener);
    }

    public static void removeNetworkListener(INetworkListener l) {
        if (sNetworkListeners != null && l != null) {
            sNetworkListeners.remove(l);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // A missing extra reads as 0, which is the value of WIFI_STATE_DISABLING.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            Log.e(TAG, "wifiState " + wifiState);
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    break;
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (null != parcelableExtra) {
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State state = networkInfo.getState();
                boolean isConnected = state == NetworkInfo.State.CONNECTED;// 当然，这边可以更精确的确定状态
                Log.e(TAG, "isConnected " + isConnected);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // Both flags stay false unless the active network reports itself connected.
            boolean connected = false;
            boolean wifi = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activenetworkinfo = connectivityManager.getActiveNetworkInfo();

            if (activenetworkinfo == null) {
                Log.e(TAG, "当前没有网络连接，请确保你已经打开网络 ");
            } else if (activenetworkinfo.isConnected()) {
                connected = true;
                if (activenetworkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    Logger.log(TAG, "connected to wifi");
                    wifi = true;
                    CdnRacingUtil.startRacing2();
                    reWnsLogin();
                } else if (activenetworkinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    Logger.log(TAG, "connected to mobile");
                    wifi = false;
                    CdnRacingUtil.startRacing2();
                    reWnsLogin();
                }
            } else {
                Log.e(TAG, "当前没有网络连接，请确保你已经打开网络 ");
            }
            // Each listener gets exactly one call per connectivity broadcast. Listeners must not
            // add or remove listeners inside these callbacks, because changing the ArrayList
            // during the for-each loop throws ConcurrentModificationException.
            if (sNetworkListeners != null && sNetworkListeners.size() > 0) {
                for (INetworkListener l : sNetworkListeners) {
                    if (connected) {
                        l.onNetworkEnable();
                    } else {
                        l.onNetworkDisable();
                    }
                }
            }

            int network;
            // Encodes 0 for no connection, 1 for Wi-Fi and 2 for any other connected type; for
            // example, a mobile connection sends {"network":2}.
            if (connected) {
                network = wifi ? 1 : 2;
            } else {
                network = 0;
            }

            Cocos2dxHelper.dispatchCustomEvent("on_network_change", "{\"network\":" + network + "}");
        }
    }

    private void reWnsLogin() {
        // Retries only when no uid is stored, so a connectivity change with an existing WNS uid
        // starts no login.
        if (TextUtils.isEmpty(WnsInfo.getWnsUid())) {
            Logger.log(TAG, "wnsUid is empty .try to reLogin Wns");
            CommonWnsUtils.wnsLogin("", Account.plog, Account.ulog);
        }
    }
}
