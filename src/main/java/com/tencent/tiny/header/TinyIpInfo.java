/*
 * Reports the device's current network to the channel as small integer codes. getIpType scans
 * every network interface and builds a two-bit mask, while getNetworkType asks ConnectivityManager
 * for the active network. Both are computed on each call, and an error or a missing service gives
 * 0, meaning none.
 */
package com.tencent.tiny.header;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The network the channel runs on. IP type: 0 none, 1 IPv4 only, 2 IPv6 only, 3 both (from the
 * addresses of the interfaces that are up, loopback aside). Network type: 0 none, 1 Wi-Fi,
 * 2 mobile, 3 other.
 */
public class TinyIpInfo {

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;
    public static final int NETWORK_OTHER = 3;

    private final Context context;

    public TinyIpInfo(Context context) {
        this.context = context;
    }

    public int getIpType() {
        // Bit 1 marks an IPv4 address and bit 2 an IPv6 one, so a dual-stack device gives 1 | 2 =
        // 3.
        int type = 0;
        try {
            // getNetworkInterfaces may return null, which Collections.list rejects with an
            // exception; the catch below turns that into 0.
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!face.isUp() || face.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        type |= 1;
                    } else if (address instanceof Inet6Address && !address.isLinkLocalAddress()) {
                        type |= 2;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while scanning reports no IP rather than a partial mask.
            return 0;
        }
        return type;
    }

    public int getNetworkType() {
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        // A connected type other than Wi-Fi and mobile, such as Ethernet, maps to 3.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? NETWORK_MOBILE : NETWORK_OTHER;
    }
}
