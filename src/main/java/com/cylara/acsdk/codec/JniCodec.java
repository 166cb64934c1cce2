/*
 * Java side of the engine's software decoder for one track: samples go in through
 * nativeDecDecode, and each decoded picture comes back through the onFrame upcall.
 */
package com.cylara.acsdk.codec;

import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;

public class JniCodec {
    protected final int trackId;
    /**
     * Whether decoded frames come from the engine's frame pool.
     */
    protected final boolean usingPool;

    public JniCodec(int trackId, boolean usingPool) {
        this.trackId = trackId;
        this.usingPool = usingPool;
    }

    /**
     * Opens the decoder for the accepted stream format, producing frames in the render format.
     */
    public native boolean nativeDecOpen(MediaInfo accepted, MediaInfo render, int threads);

    public native boolean nativeDecDecode(StreamSample sample);

    public native void nativeDecClose();

    /**
     * Upcall for each decoded frame.
     */
    protected void onFrame(FrameSample frame) {
    }
}
