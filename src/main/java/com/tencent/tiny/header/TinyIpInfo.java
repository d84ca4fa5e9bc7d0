package com.tencent.tiny.header;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * IP type (0 none, 1 IPv4, 2 IPv6, 3 both) and network type (0 none, 1 wifi, 2 mobile, 3 other)
 * of the device now.
 */
public class TinyIpInfo {

    private int ipType;
    private int networkType;

    public TinyIpInfo(Context context) {
        NetworkInfo info = null;
        ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            info = cm.getActiveNetworkInfo();
        }
        if (info != null && info.isConnected()) {
            networkType = info.getType() == ConnectivityManager.TYPE_WIFI ? 1
                    : info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 3;
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        ipType |= address instanceof Inet6Address ? 2 : 1;
                    }
                }
            }
        } catch (Exception e) {
            ipType = 0;
        }
    }

    public int getIpType() {
        return ipType;
    }

    public int getNetworkType() {
        return networkType;
    }
}
