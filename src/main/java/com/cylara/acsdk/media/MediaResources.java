/*
 * Frees the media layer's shared buffers when a session is released (the pools of MediaPool).
 */
package com.cylara.acsdk.media;

public final class MediaResources {
    private MediaResources() {
    }

    public static void releaseAll() {
        MediaPool.releaseAll();
        PerfPool.releaseAll();
    }
}
