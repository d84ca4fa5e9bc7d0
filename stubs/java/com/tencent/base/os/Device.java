// Stand-in for the WNS base library's Device: facts of this device and its network, read from
// Android's own APIs.
package com.tencent.base.os;

import android.os.Build;
import android.util.DisplayMetrics;

import com.tencent.base.Global;
import com.tencent.base.os.info.NetworkDash;
import com.tencent.base.os.info.NetworkType;

public class Device {

    /** "key=value" pairs joined by '&': model, maker, Android release and API level, screen, network. */
    public static String getInfo() {
        DisplayMetrics metrics = Global.getResources().getDisplayMetrics();
        return "model=" + Build.MODEL + "&manufacturer=" + Build.MANUFACTURER
                + "&os=" + Build.VERSION.RELEASE + "&api=" + Build.VERSION.SDK_INT
                + "&screen=" + metrics.widthPixels + "x" + metrics.heightPixels + "&dpi=" + metrics.densityDpi
                + "&network=" + NetworkDash.getCurrState().getType() + "&apn=" + NetworkDash.getApnName();
    }

    public static class Network {
        public static boolean isAvailable() {
            return NetworkDash.getCurrState().isConnected();
        }

        public static boolean isWifi() {
            return NetworkDash.getCurrState().getType() == NetworkType.WIFI;
        }

        public static boolean isMobile() {
            return NetworkDash.getCurrState().getType().isMobile();
        }

        public static boolean isWap() {
            return isMobile() && NetworkDash.getApnName().contains("wap");
        }
    }
}
