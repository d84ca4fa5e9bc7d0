package com.tencent.tiny.base;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake for a while when the channel works in the background.
 */
public class TinyWakeLock {

    private static final TinyWakeLock INSTANCE = new TinyWakeLock();

    private PowerManager.WakeLock wakeLock;

    public static TinyWakeLock getInstance() {
        return INSTANCE;
    }

    public synchronized void acquire(Context context, int timeoutMs) {
        if (context == null) {
            return;
        }
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return;
            }
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tiny:channel");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(timeoutMs);
    }
}
