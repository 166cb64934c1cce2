/*
 * Remembers when each device's last screenshot result arrived, so that a second result for the
 * same device inside the interval is dropped as a repeat.
 */
package com.sq.sdk.zennorio.callback;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public final class ScreenshotHistory {
    private static final Map<String, Long> sLastTimes = new HashMap<>();
    private static long sIntervalMs;

    public static synchronized void setIntervalMs(int intervalMs) {
        sIntervalMs = intervalMs;
    }

    public static synchronized void clear() {
        sLastTimes.clear();
    }

    /**
     * Records this result and tells whether the device already had one within the interval.
     */
    public static synchronized boolean isDoubleRepeat(String deviceId) {
        long now = SystemClock.elapsedRealtime();
        Long last = sLastTimes.put(deviceId, now);
        return last != null && now - last < sIntervalMs;
    }
}
