/*
 * Counts the samples a hardware player writes and reports each one's perf as queued (event 5),
 * since such a player hands back no decoded frames.
 */
package com.cylara.acsdk.media;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Logger;

public final class SampleTracker {
    private final String tag;
    private final int trackId;
    private long count;

    public SampleTracker(String tag, int trackId) {
        this.tag = tag;
        this.trackId = trackId;
    }

    public void init() {
        Logger.info(tag, "track " + trackId + ": " + count + " samples before init");
        count = 0;
    }

    public void queueSample(StreamSample sample) {
        count++;
        AcsAdapter.getInstance().reportPerf(sample.perf, 5);
    }
}
