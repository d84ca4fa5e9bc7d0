/*
 * Answers every DNS lookup with the fixed ip given at construction, so connections go to that
 * address whatever the host; a null or empty ip falls back to system DNS.
 */
package com.tencent.abcmouse.downloader;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class IpDns implements Dns {
    private String ip;

    public IpDns(String ip) {
        this.ip = ip;
    }

    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        if (!TextUtils.isEmpty(ip)) {
            return Arrays.asList(InetAddress.getAllByName(ip));
        } else {
            return SYSTEM.lookup(host);
        }
    }
}
