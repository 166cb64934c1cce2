/*
 * Handles the setOrientation command for a TextureViewInput. A new positive orientation is stored
 * on the owner, and once a view is bound the window size is recomputed from that view.
 */
package com.cylara.acsdk.media.render;

import com.cylara.acsdk.media.CommandHandler;

class TextureOrientationCallback implements CommandHandler {
    final TextureViewInput owner;

    TextureOrientationCallback(TextureViewInput owner) {
        this.owner = owner;
    }

    @Override
    public void execute(Object data) {
        if (data instanceof Integer) {
            // Only the low byte counts, so 0x102 is treated as 2.
            final int orientation = 0xff & (int) data;
            if (orientation <= 0 || orientation == owner.orientation) {
                return;
            }
            owner.orientation = orientation;
            if (owner.textureView != null) {
                owner.applyResolution(owner.textureView.getWidth(), owner.textureView.getHeight());
            }
        }
    }
}
