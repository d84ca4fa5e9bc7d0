// Stand-in for the WNS base library's WifiDash: the BSSID of the Wi-Fi access point in use.
package com.tencent.base.os.info;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tencent.base.Global;

public class WifiDash {
    public static String getBSSID() {
        WifiManager wifi = (WifiManager) Global.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }
}
