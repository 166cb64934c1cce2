/*
 * Command handler that binds a view to a SurfaceVideoPlayer.
 */
package com.cylara.acsdk.media.codec;

import android.view.View;

import com.cylara.acsdk.media.CommandHandler;

class ViewCallbackSetter implements CommandHandler {
    final SurfaceVideoPlayer owner;

    ViewCallbackSetter(SurfaceVideoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void execute(Object data) {
        // Any value that is not a View, null included, unbinds the current view.
        if (data instanceof View) {
            owner.setView((View) data);
        } else {
            owner.setView(null);
        }
    }
}
