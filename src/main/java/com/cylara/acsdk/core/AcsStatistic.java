/*
 * The engine's performance statistics. A frame's trip through the pipeline is timed in an AcsPerf
 * record: each stage stamps its tick into the record and reports it, and the engine keeps the
 * figures. The reporting calls are the engine's own (native).
 */
package com.cylara.acsdk.core;

public final class AcsStatistic {
    public static native void nativeClassInit();

    public static native void nativeStatsStreaming(int type, long value);

    /**
     * Stamps stage code of the record with the current tick.
     */
    public static native void reportPerf(AcsPerf perf, int code);

    /**
     * Closes the record of a frame of the given track at stage code.
     */
    public static native void recordPerf(int type, AcsPerf perf, int code);

    public static native void logPerf(int type, AcsPerf perf, int code);

    /**
     * Timing record of one frame: ticks[stage] holds the tick (Clock.currentTicks) at which the
     * frame passed that stage.
     */
    public static final class AcsPerf {
        public int streamType;
        public final long[] ticks = new long[10];

        public void reset() {
            streamType = 0;
            java.util.Arrays.fill(ticks, 0L);
        }

        public void copyFrom(AcsPerf other) {
            streamType = other.streamType;
            System.arraycopy(other.ticks, 0, ticks, 0, ticks.length);
        }
    }
}
