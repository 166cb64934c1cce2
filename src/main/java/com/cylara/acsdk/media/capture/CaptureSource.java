/*
 * End of a capture chain: what the record node before it produces goes to the session, raw
 * frames through AcsAdapter.sendFrame and encoded samples through sendStream, on the sample's
 * own track.
 */
package com.cylara.acsdk.media.capture;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.ChainEntry;
import com.cylara.acsdk.media.ChainNode;

public class CaptureSource extends ChainEntry {

    public CaptureSource() {
        this("CaptureSource", 0, null);
    }

    protected CaptureSource(String tag, int trackId, ChainNode output) {
        super(tag, trackId, output);
    }

    @Override
    public boolean queueInput(Object data) {
        if (released) {
            return false;
        }
        if (data instanceof FrameSample) {
            FrameSample frame = (FrameSample) data;
            return AcsAdapter.getInstance().sendFrame(frame.trackId, frame) >= 0;
        }
        if (data instanceof StreamSample) {
            StreamSample sample = (StreamSample) data;
            return AcsAdapter.getInstance().sendStream(sample.trackId, sample) >= 0;
        }
        return false;
    }
}
