/*
 * Handles the setUICallback command by storing a UiCallback as the owner's touch listener; any
 * other value, null included, clears it.
 */
package com.cylara.acsdk.media.render;

import com.cylara.acsdk.media.CommandHandler;
import sdk.player.core.ui.UiCallback;

class UiCallbackSetter implements CommandHandler {
    final TextureViewInput owner;

    UiCallbackSetter(TextureViewInput owner) {
        this.owner = owner;
    }

    @Override
    public void execute(Object data) {
        if (data instanceof UiCallback) {
            owner.touchListener = (UiCallback) data;
        } else {
            owner.touchListener = null;
        }
    }
}
