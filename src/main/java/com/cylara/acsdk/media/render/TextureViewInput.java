/*
 * Turns a bound TextureView into an input source. Key events go to an AcsInputEx, and touches go
 * to an optional UI callback and, unless the perf config is enabled, to the AcsInputEx too.
 * Commands registered at construction set the UI callback, the orientation and the bound view.
 * Whenever the view size or orientation changes, the window size reported to AcsAdapter is rebuilt
 * for the current orientation. It consumes no media, so feed always returns false.
 */
package com.cylara.acsdk.media.render;

import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.media.ChainEntry;
import ixdevia.player.SdkContext;
import sdk.player.core.ui.UiCallback;

public final class TextureViewInput extends ChainEntry implements
        View.OnTouchListener, TextureView.SurfaceTextureListener {
    /**
     * Stays -1 until a setOrientation command arrives, and until then applyResolution does
     * nothing.
     */
    int orientation = -1;
    UiCallback touchListener;
    private final AcsInputEx acsInput;
    private final boolean useAcsTouch;
    TextureView textureView;

    public TextureViewInput() {
        super("TextureViewInput", 2, null);
        acsInput = new AcsInputEx();
        // Read once here, so later perf config changes do not affect touch routing.
        useAcsTouch = !SdkContext.getPerfConfig().isTouchDisabled();
        registerCallbacks();
    }

    private void registerCallbacks() {
        commands.put("setUICallback", new UiCallbackSetter(this));
        commands.put("setOrientation", new TextureOrientationCallback(this));
        commands.put("bindVideoView", new ViewBindCallback(this));
    }

    // orientation 1 keeps the short side as width, 2 keeps the long side as width
    final void applyResolution(int width, int height) {
        // With a 1920x1080 view, orientation 1 reports 1080x1920 and clears the rotation lock,
        // while orientation 2 reports 1920x1080 and sets it.
        if (orientation == 1) {
            AcsInputEx.updateRotationLock(false);
            int w = width > height ? height : width;
            int h = width <= height ? height : width;
            AcsAdapter.getInstance().setWndSize(w, h);
        } else if (orientation == 2) {
            AcsInputEx.updateRotationLock(true);
            int w = width > height ? width : height;
            int h = width > height ? height : width;
            AcsAdapter.getInstance().setWndSize(w, h);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Zero sizes, as from a view not yet laid out, are skipped so no empty window size is
        // reported; bindView also calls this directly with a null surface.
        if (width > 0 && height > 0) {
            AcsInput.setViewSize(width, height);
            applyResolution(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(v, event);
        }
        if (useAcsTouch) {
            return acsInput.onTouch(v, event);
        }
        // With ACS touch off, the event is still consumed.
        return true;
    }

    @Override
    public boolean queueInput(Object buffer) {
        return false;
    }

    public void bindView(View view) {
        if (view instanceof TextureView) {
            if (view != textureView) {
                bindView(null);
                textureView = (TextureView) view;
                textureView.setOnKeyListener(acsInput);
                textureView.setOnTouchListener(this);
            }
            // Runs even when the same view is bound again, so rebinding refreshes the reported
            // size.
            onSurfaceTextureSizeChanged(null, textureView.getWidth(), textureView.getHeight());
        } else if (textureView != null) {
            textureView.setOnKeyListener(null);
            textureView.setOnTouchListener(null);
            textureView = null;
        }
    }
}
