/*
 * Pools of frame samples and direct buffers that nodes copy frames into and hand back when done.
 */
package com.cylara.acsdk.media;

import com.cylara.acsdk.core.FrameSample;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class MediaPool {
    private static final Queue<FrameSample> samples = new ConcurrentLinkedQueue<FrameSample>();
    private static final Queue<ByteBuffer> buffers = new ConcurrentLinkedQueue<ByteBuffer>();

    private MediaPool() {
    }

    public static FrameSample obtainSample(int trackId) {
        FrameSample sample = samples.poll();
        if (sample == null) {
            sample = new FrameSample();
        }
        sample.trackId = trackId;
        return sample;
    }

    /** A cleared buffer of at least the given capacity; a pooled one that is too small is dropped. */
    public static ByteBuffer obtainBuffer(int capacity) {
        ByteBuffer buffer = buffers.poll();
        if (buffer == null || buffer.capacity() < capacity) {
            buffer = ByteBuffer.allocateDirect(capacity);
        }
        buffer.clear();
        return buffer;
    }

    public static void releaseSample(FrameSample sample) {
        if (sample != null) samples.offer(sample);
    }

    public static void releaseBuffer(ByteBuffer buffer) {
        if (buffer != null) buffers.offer(buffer);
    }

    public static void releaseAll() {
        samples.clear();
        buffers.clear();
    }
}
