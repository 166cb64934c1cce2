/*
 * Handles the orientation command for a SurfaceViewInput. A positive low-byte value that differs
 * from the stored one replaces it, and updateSize then runs with the bound surface view's size.
 */
package com.cylara.acsdk.media.render;

import com.cylara.acsdk.media.CommandHandler;

class SurfaceOrientationCallback implements CommandHandler {
    final SurfaceViewInput owner;

    SurfaceOrientationCallback(SurfaceViewInput owner) {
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
            if (owner.surfaceView != null) {
                owner.updateSize(owner.surfaceView.getWidth(), owner.surfaceView.getHeight());
            }
        }
    }
}
