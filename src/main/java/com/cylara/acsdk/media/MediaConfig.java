/*
 * Display settings of the media layer that follow from the chosen video feature.
 */
package com.cylara.acsdk.media;

public final class MediaConfig {
    private MediaConfig() {
    }

    /**
     * With feature 104 the hardware player shows the video itself, and the TextureView only takes
     * the input, so it is kept transparent.
     */
    public static boolean isTextureHidden() {
        return FilterManager.getVideoPlayFeature() == 104;
    }
}
