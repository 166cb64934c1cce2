/*
 * Plays audio samples through Amlogic. configure reads the sample rate and channels from the media
 * config and opens Amlogic. Each fed sample is sent with a 7-byte header built from those values,
 * and release closes Amlogic.
 */
package com.cylara.acsdk.media.render;

import android.os.Bundle;

import com.cylara.acsdk.codec.Amlogic;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.ChainEntry;
import com.cylara.acsdk.media.MediaHelper;

import java.nio.ByteBuffer;

public final class AmlogicAudioPlayer extends ChainEntry {
    private final byte[] headerBytes;
    private ByteBuffer paddedBuffer;
    private int freqIndex;
    private int channels;

    public AmlogicAudioPlayer() {
        super("AmlogicAudioPlayer", 1, null);
        headerBytes = new byte[7];
    }

    @Override
    public void release() {
        Amlogic.close();
    }

    @Override
    public void applyConfig(Bundle format) {
        super.applyConfig(format);
        MediaInfo info = new MediaInfo().fromBundle(trackId, config);
        freqIndex = MediaHelper.convertSampleRate(info.sampleRate);
        channels = info.channels;
        Amlogic.open();
    }

    /**
     * One direct buffer is kept and reused. It grows only when too small and is never under 1024
     * bytes, so totals of 300 and then 2000 allocate 1024 and then 2000.
     */
    private ByteBuffer getPaddedBuffer(int capacity) {
        if (paddedBuffer == null || paddedBuffer.capacity() < capacity) {
            paddedBuffer = ByteBuffer.allocateDirect(Math.max(1024, capacity));
        }
        return paddedBuffer;
    }

    @Override
    public boolean queueInput(Object buffer) {
        final StreamSample sample = (StreamSample) buffer;
        // Skipped samples still count as handled.
        if (sample.shouldSkip()) {
            return true;
        }
        final ByteBuffer buf = sample.data;
        final int size = buf.remaining();
        final int total = size + headerBytes.length;
        // prepend the audio header to the sample data
        MediaHelper.writeHeader(headerBytes, 1, freqIndex, channels, total);
        final ByteBuffer dst = getPaddedBuffer(total);
        dst.clear();
        dst.put(headerBytes).put(buf);
        dst.flip();
        // The sample carries the headered buffer only for the write. finally restores its original
        // buffer, whose position put has already moved to its limit.
        try {
            sample.data = dst;
            return Amlogic.write(sample);
        } finally {
            sample.data = buf;
        }
    }
}
