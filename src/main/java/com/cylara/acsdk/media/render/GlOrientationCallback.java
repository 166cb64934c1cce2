/*
 * Handles setOrientation for the GL players. A positive low-byte orientation that differs from the
 * current one is stored and codecStarted is cleared. The codec is then reset if a config exists,
 * and rotation is recomputed for the current surface size.
 */
package com.cylara.acsdk.media.render;

import com.cylara.acsdk.media.CommandHandler;
import com.cylara.utils.Logger;

class GlOrientationCallback implements CommandHandler {
    final GlPlayerBase owner;

    GlOrientationCallback(GlPlayerBase owner) {
        this.owner = owner;
    }

    @Override
    public void execute(Object data) {
        if (data instanceof Integer) {
            final int orientation = 0xff & (int) data;
            if (orientation <= 0 || owner.orientation == orientation) {
                return;
            }
            owner.orientation = orientation;
            owner.codecStarted = false;
            Logger.info(owner.tag, "curOrientation = " + owner.orientation + ", mDrawable = " + owner.codecStarted);
            if (owner.config != null) {
                owner.resetCodec();
            }
            owner.updateRotation();
        }
    }
}
