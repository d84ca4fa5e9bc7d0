package com.tencent.tiny.base;

import android.content.Context;
import android.os.PowerManager;

/**
 * One partial wake lock for the channel, held for a given time so that a send or ping in the
 * background finishes before the device sleeps.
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
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return;
            }
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tiny:channel");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(timeoutMs);
    }
}
