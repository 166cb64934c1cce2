/*
 * Resets a SurfaceVideoPlayer's first-frame state on any event. It reports rendering stopped, so
 * the next decoded frame reports rendering started again. Nothing happens when the player has no
 * render listener.
 */
package com.cylara.acsdk.media.codec;

import com.cylara.acsdk.media.ValueListener;

class RenderStateListener implements ValueListener {
    final SurfaceVideoPlayer owner;

    RenderStateListener(SurfaceVideoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Object event)
    {
        final MediaCodecDecoder player = owner;

        if (player.renderListener != null)
        {
            player.firstFrameReported = false;
            player.renderListener.onRenderStateChanged(false);
        }
    }
}
