/*
 * End node of a track whose decoder renders by itself (an RTMP pull's pipelines 901/902): it takes
 * the decoder's output and keeps none of it.
 */
package com.cylara.acsdk.media;

public final class ControlPipe extends ChainEntry {
    public ControlPipe(int trackId) {
        super("ControlPipe", trackId, null);
    }
}
