/*
 * End of a chain that re-sends decoded media (features 301 and 900): its input goes on to the
 * given node, or to the session when there is none.
 */
package com.cylara.acsdk.media.source;

import com.cylara.acsdk.media.ChainNode;
import com.cylara.acsdk.media.capture.CaptureSource;

public final class DecoderSource extends CaptureSource {
    public DecoderSource(int trackId, ChainNode next) {
        super("DecoderSource", trackId, next);
    }

    @Override
    public boolean queueInput(Object data) {
        return output != null ? output.accept(data) : super.queueInput(data);
    }
}
