/*
 * Native codec bound to a JniDecoder. Each decoded frame is passed to the decoder's output and
 * marked with performance events 7 and 8 around the handoff.
 */
package com.cylara.acsdk.media.codec;

import com.cylara.acsdk.codec.JniCodec;
import com.cylara.acsdk.core.FrameSample;

class JniFrameCodec extends JniCodec {
    final JniDecoder decoder;

    JniFrameCodec(JniDecoder owner, int trackId, boolean usingPool) {
        super(trackId, usingPool);
        decoder = owner;
    }

    @Override
    protected void onFrame(FrameSample frame)
    {
        // Event 7 is reported before the frame goes downstream and event 8 after, so the pair
        // brackets the time spent in the output chain.
        com.cylara.acsdk.adapter.AcsAdapter.getInstance().reportPerf(frame.perf, 7);

        decoder.output.accept(frame);

        com.cylara.acsdk.adapter.AcsAdapter.getInstance().finishPerfEvent(decoder.trackId, frame.perf, 8);
    }
}
