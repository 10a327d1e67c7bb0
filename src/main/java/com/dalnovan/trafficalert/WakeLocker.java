/*
 * Holds one static wake lock that turns the screen on when acquired and keeps it on for a while
 * after release.
 */
package com.dalnovan.trafficalert;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the device while a push message is shown.
 */
public abstract class WakeLocker {

    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "TrafficAlert:WakeLock");
        wakeLock.acquire();
    }

    public static void release() {
        // Clearing the field makes a second release do nothing.
        if (wakeLock != null) wakeLock.release();
        wakeLock = null;
    }
}
