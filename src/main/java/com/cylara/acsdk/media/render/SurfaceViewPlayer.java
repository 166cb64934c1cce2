/*
 * Lets the surface video player decode straight onto a SurfaceView's holder surface. Holder
 * callbacks drive the codec: creation marks the surface ready and every change resets the codec.
 * Destruction posts message 101, but only while resetCount is zero or less.
 */
package com.cylara.acsdk.media.render;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cylara.acsdk.media.ChainNode;
import com.cylara.acsdk.media.codec.SurfaceVideoPlayer;
import com.cylara.utils.Logger;

public final class SurfaceViewPlayer extends SurfaceVideoPlayer implements SurfaceHolder.Callback {
    private SurfaceView mSurfaceView;

    public SurfaceViewPlayer(ChainNode next) {
        super("SurfaceViewPlayer", next);
    }

    @Override
    protected Surface getSurface() {
        // Returns the holder's surface, which may not be valid yet.
        return mSurfaceView != null ? mSurfaceView.getHolder().getSurface() : null;
    }

    @Override
    protected void setView(View view) {
        if (view instanceof SurfaceView) {
            if (view != mSurfaceView) {
                // Clearing first removes this callback from the previous holder.
                setView(null);
                mSurfaceView = (SurfaceView) view;
                mSurfaceView.getHolder().addCallback(this);
                Surface surface = getSurface();
                // A surface that is already valid when the view is bound resets the codec at once
                // rather than waiting for a holder callback.
                if (surface != null && surface.isValid()) {
                    resetCodec();
                }
            }
        } else if (mSurfaceView != null) {
            mSurfaceView.getHolder().removeCallback(this);
            mSurfaceView = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug(tag, "surfaceChanged(%d, %d)", width, height);
        resetCodec();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.info(tag, "surfaceCreated()");
        setActive(false);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.info(tag, "surfaceDestroyed(), resetCount:" + resetCount);
        if (resetCount <= 0) {
            sendMessage(101);
        }
    }
}
