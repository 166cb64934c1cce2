/*
 * Command handler that installs the render listener on a SurfaceVideoPlayer.
 */
package com.cylara.acsdk.media.codec;

import com.cylara.acsdk.media.CommandHandler;

class PlayCallbackSetter implements CommandHandler {
    final SurfaceVideoPlayer owner;

    PlayCallbackSetter(SurfaceVideoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void execute(Object data) {
        // Any other value, null included, clears the listener.
        if (data instanceof zennorio.client.core.player.PlayerListener) {
            owner.renderListener = (zennorio.client.core.player.PlayerListener) data;
        } else {
            owner.renderListener = null;
        }
    }
}
