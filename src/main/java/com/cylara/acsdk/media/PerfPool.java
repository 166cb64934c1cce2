/*
 * Pool of the perf records that decoders copy a sample's perf into while it is in the codec.
 */
package com.cylara.acsdk.media;

import com.cylara.acsdk.core.AcsStatistic.AcsPerf;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class PerfPool {
    private static final Queue<AcsPerf> pool = new ConcurrentLinkedQueue<AcsPerf>();

    private PerfPool() {
    }

    public static AcsPerf obtain() {
        AcsPerf perf = pool.poll();
        if (perf == null) {
            perf = new AcsPerf();
        }
        perf.reset();
        return perf;
    }

    public static void recycle(AcsPerf perf) {
        if (perf != null) pool.offer(perf);
    }

    /** Empties the queue into the pool. */
    public static void recycleAll(Queue<AcsPerf> queue) {
        AcsPerf perf;
        while ((perf = queue.poll()) != null) {
            pool.offer(perf);
        }
    }

    static void releaseAll() {
        pool.clear();
    }
}
