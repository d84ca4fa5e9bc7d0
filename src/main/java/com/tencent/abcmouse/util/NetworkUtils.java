/*
 * Sorts the active connection into numeric codes and names, and finds this device's IPv4 or IPv6
 * address. The availability and Wi-Fi checks come from a web view plugin's helper.
 * getNetWorkTypeV2 reads the active NetworkInfo and its mobile subtype, and getNetWorkType and
 * both name methods build on it. Address lookup tries the active network's link addresses first
 * and then every interface, both filtered through usable.
 */
package com.tencent.abcmouse.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * The state of the active network and this device's addresses on it.
 */
public class NetworkUtils {
    private static final int TYPE_NONE = 0;
    private static final int TYPE_WIFI = 1;
    private static final int TYPE_2G = 2;
    private static final int TYPE_3G = 3;
    private static final int TYPE_4G = 4;
    private static final int TYPE_5G = 5;
    /** getNetWorkType's code for a network of no known class. */
    private static final int TYPE_OTHER = 5;

    /**
     * Matches four dot-separated numbers from 0 to 255 with no leading zeros: 255 passes, while
     * 256 and 01 fail. matches() requires the whole text to fit.
     */
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    public static boolean isAvailable(Context context) {
        return com.tencent.mobileqq.webviewplugin.util.NetworkUtils.isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        return com.tencent.mobileqq.webviewplugin.util.NetworkUtils.isWifiConnected(context);
    }

    /** 0 none, 1 Wi-Fi, 2/3/4 for 2G/3G/4G, 5 any other network. */
    public static int getNetWorkType(Context context) {
        int type = getNetWorkTypeV2(context);
        // A connection that V2 cannot class, such as one that is neither Wi-Fi nor mobile, still
        // gets code 5 when the plugin reports the network as available. V2's own 5 for 5G passes
        // through unchanged.
        return type == TYPE_NONE && isAvailable(context) ? TYPE_OTHER : type;
    }

    /** 0 none or unknown, 1 Wi-Fi, 2 to 5 for 2G to 5G. */
    @SuppressWarnings("deprecation")
    public static int getNetWorkTypeV2(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, gives 0 before any type is looked
        // at.
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return TYPE_NONE;
        }
        // The mobile subtype decides the generation. The listed 2G, 4G and 5G subtypes map as
        // shown, an unknown subtype gives 0, and every other subtype, such as UMTS or HSPA, counts
        // as 3G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return TYPE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return TYPE_5G;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return TYPE_NONE;
            default:
                return TYPE_3G;
        }
    }

    /** "none", "wifi", "2g", "3g", "4g" or "other". */
    public static String getNetWorkTypeName(Context context) {
        // The code indexes the array directly, so code 5 reads "other".
        return new String[]{"none", "wifi", "2g", "3g", "4g", "other"}[getNetWorkType(context)];
    }

    /** "NONE", "WIFI", "2G" to "5G", or "UNKNOWN" for a connection of no known class. */
    public static String getNetWorkTypeName2(Context context) {
        int type = getNetWorkTypeV2(context);
        if (type == TYPE_NONE) {
            return isAvailable(context) ? "UNKNOWN" : "NONE";
        }
        // Codes 2 to 5 become the digit followed by G, so 4 gives "4G".
        return type == TYPE_WIFI ? "WIFI" : type + "G";
    }

    /** The SIM's operator name; "" without one. */
    public static String getOperator(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = manager == null ? null : manager.getSimOperatorName();
        return name == null ? "" : name;
    }

    /** This device's IPv4 (or IPv6) address on the active network; "" without one. */
    public static String getIpAddress(Context context, boolean ipv6) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network's own link addresses are tried first. When none of them is usable, or
        // there are no link properties, every interface is scanned.
        LinkProperties link = manager == null ? null : manager.getLinkProperties(manager.getActiveNetwork());
        if (link != null) {
            for (LinkAddress address : link.getLinkAddresses()) {
                // usable takes true for IPv4, so ipv6 is inverted here and again in the fallback.
                String ip = usable(address.getAddress(), !ipv6);
                if (ip != null) {
                    return ip;
                }
            }
        }
        return getIPAddress(!ipv6);
    }

    /** The first address of this device outside loopback, IPv4 or IPv6; "" without one. */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    String ip = usable(address, useIPv4);
                    if (ip != null) {
                        return ip;
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // no interfaces to read
        }
        return "";
    }

    public static boolean isIPV4Address(String text) {
        return text != null && IPV4.matcher(text).matches();
    }

    private static String usable(InetAddress address, boolean ipv4) {
        // Loopback and link-local addresses are skipped, and so is any address of the other
        // family. An Inet4Address passes only when ipv4 is true.
        if (address.isLoopbackAddress() || address.isLinkLocalAddress() || (address instanceof Inet4Address) != ipv4) {
            return null;
        }
        String ip = address.getHostAddress();
        // An IPv6 text can end in a '%' scope suffix that names the interface, and everything from
        // the '%' on is cut.
        int zone = ip.indexOf('%');
        return zone < 0 ? ip : ip.substring(0, zone);
    }
}
