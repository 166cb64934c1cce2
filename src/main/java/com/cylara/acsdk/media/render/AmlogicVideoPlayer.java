/*
 * Plays video samples through Amlogic. configure initializes the sample tracker and opens Amlogic,
 * every fed sample is queued in the tracker before it is written, and release closes Amlogic.
 */
package com.cylara.acsdk.media.render;

import android.os.Bundle;

import com.cylara.acsdk.codec.Amlogic;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.ChainEntry;
import com.cylara.acsdk.media.SampleTracker;

public final class AmlogicVideoPlayer extends ChainEntry {
    private final SampleTracker sampleQueue;

    public AmlogicVideoPlayer() {
        super("AmlogicVideoPlayer", 2, null);
        sampleQueue = new SampleTracker(tag, trackId);
    }

    @Override
    public void release() {
        Amlogic.close();
    }

    @Override
    public void applyConfig(Bundle format) {
        super.applyConfig(format);
        sampleQueue.init();
        Amlogic.open();
    }

    @Override
    public boolean queueInput(Object buffer) {
        final StreamSample sample = (StreamSample) buffer;
        sampleQueue.queueSample(sample);
        return Amlogic.write(sample);
    }
}
