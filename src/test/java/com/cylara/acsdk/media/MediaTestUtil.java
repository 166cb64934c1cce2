/*
 * Builds fixtures for the media tests: a dynamic proxy that turns each call on a listener
 * interface into a string in a shared list, a sample whose direct buffer marks its subtype in the
 * first byte, and a polling wait. Tests combine the proxy and the wait: listeners log into a
 * thread-safe list, and the test polls until an expected entry such as "onTerminated" appears.
 */
package com.cylara.acsdk.media;

import com.cylara.acsdk.core.StreamSample;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers of the media tests: listeners that log their calls, samples, and waiting for threads. */
public final class MediaTestUtil {
    private MediaTestUtil() {
    }

    /** An implementation of the interface that adds "method[args]" to the log for each call. */
    @SuppressWarnings("unchecked")
    public static <T> T logging(Class<T> type, List<String> log) {
        // The three Object methods are answered here and never logged, so the proxy can sit in
        // hash sets and print without adding entries.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return type.getSimpleName();
                default:
                    // A call onError(7000, "x") logs "onError[7000, x]"; a call with no arguments
                    // gets a null args array and logs only its name.
                    log.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    // A boolean method gets Boolean.FALSE because returning null for a primitive
                    // boolean result would make the proxy throw a NullPointerException on
                    // unboxing.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
    }

    /**
     * size must be at least 1 or the absolute put throws; the absolute put leaves the position at
     * 0, so the whole buffer stays readable, with subtype 3 giving a first byte of 4.
     */
    public static StreamSample sample(int trackId, int subtype, int size) {
        StreamSample sample = new StreamSample();
        sample.trackId = trackId;
        sample.subtype = subtype;
        sample.data = ByteBuffer.allocateDirect(size);
        sample.data.put(0, (byte) (subtype + 1));
        return sample;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, then checks once more so a
     * condition that turns true during the last sleep still passes.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
