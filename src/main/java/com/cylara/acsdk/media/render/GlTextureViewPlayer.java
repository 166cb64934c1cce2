/*
 * Renders decoded video through the GL player base onto a TextureView. Surface texture callbacks
 * become messages for the base's handleMessage: becoming available and size changes post 105 with
 * a fresh Surface and the size, which the base attaches to its renderer. Destruction posts 106,
 * which detaches it. Every callback is also passed on to the next chain node when that node is
 * itself a texture listener.
 */
package com.cylara.acsdk.media.render;

import android.graphics.SurfaceTexture;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.cylara.acsdk.media.ChainNode;
import com.cylara.utils.Logger;

public final class GlTextureViewPlayer extends GlPlayerBase implements TextureView.SurfaceTextureListener {

    private TextureView mTextureView;
    private TextureView.SurfaceTextureListener mSurfaceTextureListener;

    public GlTextureViewPlayer(ChainNode next) {
        super("GLTextureViewPlayer", next);
    }

    @Override
    void attachExistingSurface() {
        // Called by the base at start and again after binding, so a view whose texture already
        // exists still gets a surface attached without waiting for the available callback.
        if (mTextureView != null) {
            SurfaceTexture st = mTextureView.getSurfaceTexture();
            if (st != null) {
                Surface surface = new Surface(st);
                if (surface.isValid())
                    postMessage(Message.obtain(null,
                            105, mTextureView.getWidth(), mTextureView.getHeight(), surface));
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.debug(tag, "onSurfaceTextureAvailable(%d, %d)", width, height);
        postMessage(Message.obtain(null, 105, width, height, new Surface(surface)));
        if (mSurfaceTextureListener != null) {
            mSurfaceTextureListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.info(tag, "onSurfaceTextureDestroyed()");
        sendMessage(106);
        if (mSurfaceTextureListener != null) {
            return mSurfaceTextureListener.onSurfaceTextureDestroyed(surface);
        }
        // Returning true tells the TextureView it may release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger.debug(tag, "onSurfaceTextureSizeChanged(%d, %d)", width, height);
        postMessage(Message.obtain(null, 105, width, height, new Surface(surface)));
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
                // Unbinding first clears the old view's listener and forwarding target before the
                // new view is taken.
                setView(null);
                mTextureView = (TextureView) view;
                mTextureView.setSurfaceTextureListener(this);
                // The forwarding target is captured at bind time, not looked up on each callback.
                if (output instanceof TextureView.SurfaceTextureListener)
                    mSurfaceTextureListener = (TextureView.SurfaceTextureListener) output;
                attachExistingSurface();
            }
        } else if (mTextureView != null) {
            mTextureView.setSurfaceTextureListener(null);
            mSurfaceTextureListener = null;
            mTextureView = null;
        }
    }
}
