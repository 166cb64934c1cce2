/*
 * Command handler that installs the touch callback on a SurfaceViewInput.
 */
package com.cylara.acsdk.media.render;

import com.cylara.acsdk.media.CommandHandler;

class TouchCallbackSetter implements CommandHandler {
    final SurfaceViewInput owner;

    TouchCallbackSetter(SurfaceViewInput owner) {
        this.owner = owner;
    }

    @Override
    public void execute(Object data) {
        // Any other value, null included, clears the callback.
        if (data instanceof sdk.player.core.ui.UiCallback) {
            owner.touchCallback = (sdk.player.core.ui.UiCallback) data;
        } else {
            owner.touchCallback = null;
        }
    }
}
