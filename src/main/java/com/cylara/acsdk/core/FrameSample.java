/*
 * One decoded unit: PCM audio or a raw video picture, with its format, on its way from a decoder
 * to a renderer.
 */
package com.cylara.acsdk.core;

import java.nio.ByteBuffer;

public final class FrameSample {
    public int trackId;
    /**
     * Picture layout (colour format) of a video frame.
     */
    public int type;
    public int width;
    public int height;
    public int planeWidth;
    public int planeHeight;
    /**
     * Audio: PCM frames in data.
     */
    public int samples;
    public int sampleRate;
    public int channels;
    public long pts;
    public ByteBuffer data;
    public final AcsStatistic.AcsPerf perf = new AcsStatistic.AcsPerf();

    public static native void nativeClassInit();

    /**
     * Has the engine convert the picture in data to colorFormat for texture upload.
     */
    public native void nativeTexAdaptColorFormat(int colorFormat);

    /**
     * Copies the format fields and the perf record; data then refers to the same buffer.
     */
    public void copyFrom(FrameSample other) {
        trackId = other.trackId;
        type = other.type;
        width = other.width;
        height = other.height;
        planeWidth = other.planeWidth;
        planeHeight = other.planeHeight;
        samples = other.samples;
        sampleRate = other.sampleRate;
        channels = other.channels;
        pts = other.pts;
        data = other.data;
        perf.copyFrom(other.perf);
    }
}
