/*
 * Time source shared by the engine layer: uptime based, so it never jumps with the wall clock.
 * Ticks are milliseconds since boot. A Clock instance marks the tick at which a stream started, and
 * maps the stream's own millisecond timestamps onto ticks from there.
 */
package com.cylara.acsdk.core;

import android.os.SystemClock;

public final class Clock {
    private final long originTicks;

    private Clock(long originTicks) {
        this.originTicks = originTicks;
    }

    public static Clock create() {
        return new Clock(currentTicks());
    }

    /**
     * Milliseconds since boot, the time base of input events.
     */
    public static long now() {
        return SystemClock.uptimeMillis();
    }

    public static long currentMillis() {
        return SystemClock.uptimeMillis();
    }

    public static long currentTicks() {
        return SystemClock.uptimeMillis();
    }

    /**
     * The tick at which a stream timestamp (milliseconds from the stream's start) falls.
     */
    public long toClockTime(long streamMillis) {
        return originTicks + streamMillis;
    }
}
