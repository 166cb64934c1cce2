/*
 * Relays an RTMP pull player's events to an RtmpPlayerLayout's handler and decoder: connect and
 * disconnect become messages 100 and 101.
 */
package com.cylara.acsdk.widget;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.rtmp.RtmpPullPlayer;

class LayoutPlayer extends RtmpPullPlayer {
    final RtmpPlayerLayout layout;

    LayoutPlayer(RtmpPlayerLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onConnected(String url) {
        layout.handler.sendEmptyMessage(100);
    }

    @Override
    public void onDisconnected() {
        layout.handler.sendEmptyMessage(101);
    }

    @Override
    public void onSample(StreamSample sample) {
        // Sends 102 for each track-2, subtype-1 sample while layout.playbackStarted is false; this
        // class never sets that flag.
        if (!layout.playbackStarted && sample.trackId == 2 && sample.subtype == 1) {
            layout.handler.sendEmptyMessage(102);
        }

        // Every sample reaches the decoder, whether or not 102 was sent.
        layout.decoder.offer(sample.trackId, sample);
    }
}
