/*
 * RtmpPlayerLayout's video surface: playback starts when the surface is created and stops when it
 * is destroyed.
 */
package com.cylara.acsdk.widget;

import android.view.SurfaceHolder;

class SurfaceCallback implements SurfaceHolder.Callback {
    final RtmpPlayerLayout layout;

    SurfaceCallback(RtmpPlayerLayout layout) {
        this.layout = layout;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        layout.initPlayer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        layout.releasePlayer();
    }
}
