/*
 * "setOrientation" command of a SurfaceVideoPlayer: the low 8 bits of the Integer value are the
 * new orientation (see FilterManager.setOrientation). A positive, changed value is stored and,
 * once the player has a config, the codec is reset so that it is created for that orientation.
 */
package com.cylara.acsdk.media.codec;

import com.cylara.acsdk.media.CommandHandler;

class OrientationSetter implements CommandHandler {
    final SurfaceVideoPlayer owner;

    OrientationSetter(SurfaceVideoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void execute(Object data) {
        if (data instanceof Integer) {
            final int orientation = 0xff & (int) data;
            if (orientation <= 0 || orientation == owner.orientation) {
                return;
            }
            owner.orientation = orientation;
            if (owner.config != null) {
                owner.resetCodec();
            }
        }
    }
}
