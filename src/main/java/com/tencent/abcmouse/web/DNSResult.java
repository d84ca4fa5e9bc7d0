/*
 * Holds a resolved IP list with a TTL and reports expiry against the device's elapsed-time clock,
 * with the first two entries serving as main and backup addresses.
 */
package com.tencent.abcmouse.web;

import android.os.SystemClock;

import java.util.ArrayList;

public class DNSResult {

    ArrayList<String> mIplist;
    int mTtl;
    private long expires;

    DNSResult(ArrayList<String> list, int ttl) {
        mIplist = list;
        mTtl = ttl;

        // Deadline is the current elapsed time plus ttl; isExpired turns true once the clock
        // passes it.
        expires = SystemClock.elapsedRealtime() + ttl;
    }

    public boolean isExpired() {
        return SystemClock.elapsedRealtime() > expires;
    }

    public String getMainIp() {
        // Returns null when the list is null or empty.
        if (mIplist != null && mIplist.size() > 0) {
            return mIplist.get(0);
        }
        return null;
    }

    public String getBackIp() {
        // Needs at least two entries; with one IP there is no backup and null is returned.
        if (mIplist != null && mIplist.size() > 1) {
            return mIplist.get(1);
        }
        return null;
    }

}
