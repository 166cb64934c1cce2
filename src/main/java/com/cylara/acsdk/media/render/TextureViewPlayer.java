/*
 * Lets the surface video player decode straight onto a TextureView's surface. Texture callbacks
 * drive the codec: availability marks the surface ready, and a size change resets the codec.
 * Destruction posts message 101, but only while resetCount is zero or less. Binding a view whose
 * texture already exists resets the codec at once. All callbacks are forwarded to the next chain
 * node when it is a texture listener.
 */
package com.cylara.acsdk.media.render;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.cylara.acsdk.media.ChainNode;
import com.cylara.acsdk.media.codec.SurfaceVideoPlayer;
import com.cylara.utils.Logger;

public final class TextureViewPlayer extends SurfaceVideoPlayer implements TextureView.SurfaceTextureListener {

    private TextureView mTextureView;
    private TextureView.SurfaceTextureListener mSurfaceTextureListener;

    public TextureViewPlayer(ChainNode next) {
        super("TextureViewPlayer", next);
    }

    @Override
    protected Surface getSurface() {
        // Each call wraps the current texture in a new Surface, and returns null when there is no
        // view or no texture yet.
        if (mTextureView != null) {
            SurfaceTexture st = mTextureView.getSurfaceTexture();
            if (st != null) {
                return new Surface(st);
            }
        }
        return null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.debug(tag, "onSurfaceTextureAvailable(%d, %d)", width, height);
        setActive(false);
        if (mSurfaceTextureListener != null) {
            mSurfaceTextureListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.info(tag, "onSurfaceTextureDestroyed(), resetCount:" + resetCount);
        if (resetCount <= 0) {
            sendMessage(101);
        }
        if (mSurfaceTextureListener != null) {
            return mSurfaceTextureListener.onSurfaceTextureDestroyed(surface);
        }
        // Returning true lets the TextureView release its SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger.debug(tag, "onSurfaceTextureSizeChanged(%d, %d)", width, height);
        // Each resize goes through resetCodec before the size is passed on.
        resetCodec();
        if (mSurfaceTextureListener != null) {
            mSurfaceTextureListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (mSurfaceTextureListener != null) {
            mSurfaceTextureListener.onSurfaceTextureUpdated(surface);
        }
    }

    @Override
    protected void setView(View view) {
        if (view instanceof TextureView) {
            if (view != mTextureView) {
                // Clearing first drops the old view's listener and forwarding target.
                setView(null);
                mTextureView = (TextureView) view;
                mTextureView.setSurfaceTextureListener(this);
                if (output instanceof TextureView.SurfaceTextureListener)
                    mSurfaceTextureListener = (TextureView.SurfaceTextureListener) output;
                Surface surface = getSurface();
                // A view whose texture already exists gets the codec reset here rather than
                // waiting for a texture callback.
                if (surface != null && surface.isValid()) {
                    resetCodec();
                }
                if (surface != null) surface.release();
            }
        } else if (mTextureView != null) {
            mTextureView.setSurfaceTextureListener(null);
            mSurfaceTextureListener = null;
            mTextureView = null;
        }
    }
}
