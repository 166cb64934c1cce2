/*
 * One encoded unit of a stream (audio 1, video 2), as the engine hands it to the media layer
 * through AcsPlayer.inmediaProcess and as encoders hand it back to the engine. subtype says what the
 * unit is: 0 a plain frame, 1 a key frame, 3 codec configuration (e.g. SPS/PPS).
 */
package com.cylara.acsdk.core;

import java.nio.ByteBuffer;

public final class StreamSample {
    public int id;
    public int trackId;
    public int subtype;
    public int flags;
    public long pts;
    public ByteBuffer data;
    public final AcsStatistic.AcsPerf perf = new AcsStatistic.AcsPerf();

    public static native void nativeClassInit();

    public boolean isConfigFrame() {
        return subtype == 3;
    }

    public boolean isKeyFrame() {
        return subtype == 1;
    }

    /**
     * Samples flagged 1 are stand-in frames that stats leave out.
     */
    public boolean isExcludedFromStats() {
        return (flags & 1) != 0;
    }

    /**
     * Samples without payload have nothing to decode or play.
     */
    public boolean shouldSkip() {
        return data == null || !data.hasRemaining();
    }

    /**
     * Makes dst hold the payload, ready to read; the payload's own position does not move.
     */
    public void copyTo(ByteBuffer dst) {
        dst.clear();
        dst.put(data.duplicate());
        dst.flip();
    }

    /**
     * Clears what describes one unit; the track stays.
     */
    public void reset() {
        id = 0;
        subtype = 0;
        flags = 0;
        pts = 0;
        data = null;
        perf.reset();
    }
}
