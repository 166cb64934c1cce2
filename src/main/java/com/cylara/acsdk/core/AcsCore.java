/*
 * Facts about the engine's tracks that the media layer asks for.
 */
package com.cylara.acsdk.core;

public final class AcsCore {
    /**
     * Track 2 is the video track: its first rendered frame is the session's first frame.
     */
    public static boolean isRenderTrack(int trackId) {
        return trackId == 2;
    }
}
