/*
 * Format of one stream (audio 1 or video 2): the profile the engine reads and reports
 * (AcsPlayer.inmediaInit, AcsConfigEx.nativeReadProfile), and the form the media layer configures
 * its decoders with, moved to and from a config Bundle under the keys the media nodes read.
 */
package com.cylara.acsdk.core;

import android.os.Bundle;

public final class MediaInfo {
    public int codec;
    public int width;
    public int height;
    public int fps;
    public int bitrate;
    /**
     * 1 portrait, 2 landscape, 0 unknown.
     */
    public int orientation;
    public int frameOrientation;
    public int sampleRate;
    public int channels;

    public static native void nativeClassInit();

    /**
     * Label of a frame-aspect code: 1 16:9, 2 18:9, 3 20:9, 4 1:1; other codes give 16:9.
     */
    public static String getAspectName(int aspect) {
        switch (aspect) {
            case 2:
                return "18:9";
            case 3:
                return "20:9";
            case 4:
                return "1:1";
            default:
                return "16:9";
        }
    }

    /**
     * Code of the frame aspect nearest to a picture size's long side over its short side, with the
     * codes getAspectName names: 2400x1080 gives 3 (20:9); no size gives 1.
     */
    public static int getAspectCode(int width, int height) {
        if (width <= 0 || height <= 0) {
            return 1;
        }
        float ratio = (float) Math.max(width, height) / Math.min(width, height);
        float[] ratios = {16f / 9, 18f / 9, 20f / 9, 1f};
        int code = 1;
        for (int i = 1; i < ratios.length; i++) {
            if (Math.abs(ratio - ratios[i]) < Math.abs(ratio - ratios[code - 1])) {
                code = i + 1;
            }
        }
        return code;
    }

    /**
     * Resolution class of a picture size: its short side (1280x720 gives 720), -1 for no size.
     */
    public static int resolutionOf(int width, int height) {
        if (width <= 0 || height <= 0) {
            return -1;
        }
        return Math.min(width, height);
    }

    public MediaInfo fromBundle(int trackId, Bundle b) {
        codec = b.getInt("codec");
        if (trackId == 1) {
            sampleRate = b.getInt("sampleRate");
            channels = b.getInt("channels");
        } else {
            width = b.getInt("width");
            height = b.getInt("height");
            fps = b.getInt("fps");
            orientation = b.getInt("orientation");
            frameOrientation = b.getInt("frameOrientation");
        }
        bitrate = b.getInt("bitrate");
        return this;
    }

    public Bundle toBundle(int trackId, Bundle b) {
        b.putInt("codec", codec);
        if (trackId == 1) {
            b.putInt("sampleRate", sampleRate);
            b.putInt("channels", channels);
        } else {
            b.putInt("width", width);
            b.putInt("height", height);
            b.putInt("fps", fps);
            b.putInt("orientation", orientation);
            b.putInt("frameOrientation", frameOrientation);
        }
        b.putInt("bitrate", bitrate);
        return b;
    }

    /**
     * Starts a format for the given track from another one; callers then change what differs.
     */
    public MediaInfo deriveFrom(int trackId, MediaInfo src) {
        return fromBundle(trackId, src.toBundle(trackId, new Bundle()));
    }

    @Override
    public String toString() {
        return "MediaInfo{codec=" + codec + ", " + width + "x" + height + "@" + fps + ", orientation=" + orientation
                + ", audio=" + sampleRate + "/" + channels + "}";
    }
}
