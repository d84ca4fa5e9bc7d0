// Replacement for the HTTPDNS SDK's MSDKDnsResolver: names are resolved through the system
// resolver (and so through the hosts file a run sets), not through an HTTP DNS service.
// getAddrByName answers "ipv4;ipv6", each part "0" when the name has no such address.
package com.tencent.msdk.dns;

import android.content.Context;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class MSDKDnsResolver {
    private static final MSDKDnsResolver INSTANCE = new MSDKDnsResolver();

    public static MSDKDnsResolver getInstance() {
        return INSTANCE;
    }

    /** The app id, DNS id and key of the HTTP DNS service have no use here. */
    public void init(Context context, String appId, String dnsId, String dnsKey, boolean debug, int timeoutMs) {
    }

    public void WGSetDnsOpenId(String openId) {
    }

    public String getAddrByName(String domain) {
        String ipv4 = "0";
        String ipv6 = "0";
        try {
            for (InetAddress address : InetAddress.getAllByName(domain)) {
                if (address instanceof Inet4Address && "0".equals(ipv4)) {
                    ipv4 = address.getHostAddress();
                } else if (address instanceof Inet6Address && "0".equals(ipv6)) {
                    ipv6 = address.getHostAddress();
                }
            }
        } catch (UnknownHostException | SecurityException e) {
            // no address: both parts stay "0"
        }
        return ipv4 + ";" + ipv6;
    }
}
