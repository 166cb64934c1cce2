/*
 * Renders decoded video through the GL player base onto a SurfaceView, driven by SurfaceHolder
 * callbacks. A surface change posts message 105 with the holder's surface and size, which the base
 * attaches to its renderer. Destruction posts 106, which detaches it.
 */
package com.cylara.acsdk.media.render;

import android.graphics.Rect;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cylara.acsdk.media.ChainNode;
import com.cylara.utils.Logger;

public final class GlSurfaceViewPlayer extends GlPlayerBase implements SurfaceHolder.Callback {
    private SurfaceView mSurfaceView;

    public GlSurfaceViewPlayer(ChainNode next) {
        super("GLSurfaceViewPlayer", next);
    }

    @Override
    void attachExistingSurface() {
        // Run at start and on binding, so a surface that is already valid is attached using the
        // holder's current frame size.
        if (mSurfaceView != null) {
            Surface surface = mSurfaceView.getHolder().getSurface();
            if (surface != null && surface.isValid()) {
                Rect rect = mSurfaceView.getHolder().getSurfaceFrame();
                postMessage(Message.obtain(null, 105, rect.width(), rect.height(), surface));
            }
        }
    }

    @Override
    protected void setView(View view) {
        if (view instanceof SurfaceView) {
            if (view != mSurfaceView) {
                // Clearing first removes this callback from the previous holder.
                setView(null);
                mSurfaceView = (SurfaceView) view;
                mSurfaceView.getHolder().addCallback(this);
                attachExistingSurface();
            }
        } else if (mSurfaceView != null) {
            mSurfaceView.getHolder().removeCallback(this);
            mSurfaceView = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug(tag, "surfaceChanged(%d, %d)", width, height);
        postMessage(Message.obtain(null, 105, width, height, holder.getSurface()));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Nothing is attached here, because Android follows creation with surfaceChanged, which
        // carries the size.
        Logger.info(tag, "surfaceCreated()");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.info(tag, "surfaceDestroyed()");
        sendMessage(106);
    }
}
