/*
 * Java side of the engine's Amlogic hardware playback: encoded audio and video samples are
 * written straight to the device's decoder. The device access is the engine's (native).
 */
package com.cylara.acsdk.codec;

import com.cylara.acsdk.core.StreamSample;

public final class Amlogic {
    public static native void open();

    public static native void close();

    public static native boolean write(StreamSample sample);
}
