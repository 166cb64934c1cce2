/*
 * Handles the bindVideoView command by passing a View to TextureViewInput.bindView; any other
 * value, null included, unbinds the current view.
 */
package com.cylara.acsdk.media.render;

import android.view.View;

import com.cylara.acsdk.media.CommandHandler;

class ViewBindCallback implements CommandHandler {
    final TextureViewInput owner;

    ViewBindCallback(TextureViewInput owner) {
        this.owner = owner;
    }

    @Override
    public void execute(Object data) {
        if (data instanceof View) {
            owner.bindView((View) data);
        } else {
            owner.bindView(null);
        }
    }
}
