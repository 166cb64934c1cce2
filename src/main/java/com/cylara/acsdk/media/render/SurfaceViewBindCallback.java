/*
 * Handles the bind command for a SurfaceViewInput by passing a View to setView; any other value,
 * null included, makes it call setView with null.
 */
package com.cylara.acsdk.media.render;

import android.view.View;

import com.cylara.acsdk.media.CommandHandler;

class SurfaceViewBindCallback implements CommandHandler {
    final SurfaceViewInput owner;

    SurfaceViewBindCallback(SurfaceViewInput owner) {
        this.owner = owner;
    }

    @Override
    public void execute(Object data) {
        if (data instanceof View) {
            owner.setView((View) data);
        } else {
            owner.setView(null);
        }
    }
}
