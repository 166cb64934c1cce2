/*
 * Connects a SurfaceView to the session's input and window size. Named commands bind the view, set
 * the orientation and set a touch callback. Once a view is bound, key events go to AcsInputEx and
 * touch events go to the optional callback and then, when enabled, to AcsInputEx. Every size
 * change of the surface is passed to AcsInput, and to AcsSession in a form adjusted for the
 * current orientation.
 */
package com.cylara.acsdk.media.render;

import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.media.ChainEntry;

public final class SurfaceViewInput extends ChainEntry implements SurfaceHolder.Callback, View.OnTouchListener {
    int orientation = -1;
    private final AcsInputEx inputEx = new AcsInputEx();
    sdk.player.core.ui.UiCallback touchCallback;
    /**
     * Read once, when the object is built. When touch is disabled in the perf config, touches
     * never reach inputEx.
     */
    private final boolean legacyTouch = !ixdevia.player.SdkContext.getPerfConfig().isTouchDisabled();
    SurfaceView surfaceView;

    public SurfaceViewInput() {
        super("SurfaceViewInput", 2, null);

        registerCallbacks();
    }

    private void registerCallbacks() {
        commands.put("setUICallback", new TouchCallbackSetter(this));
        commands.put("setOrientation", new SurfaceOrientationCallback(this));
        commands.put("bindVideoView", new SurfaceViewBindCallback(this));
    }

    /**
     * Orientation 1 reports the shorter side as width and unlocks rotation. Orientation 2 reports
     * the longer side as width and locks rotation. For example, 1080x1920 becomes 1080x1920 under
     * 1 and 1920x1080 under 2. Any other value, including the initial -1, reports nothing.
     */
    final void updateSize(int width, int height) {
        if (this.orientation == 1) {
            AcsInputEx.updateRotationLock(false);
            int frameWidth = width;
            if (width > height) {
                frameWidth = height;
            }

            int frameHeight = width;
            if (width <= height) {
                frameHeight = height;
            }
            
            AcsAdapter.getInstance().setWndSize(frameWidth, frameHeight);
        } else if (this.orientation == 2) {
            AcsInputEx.updateRotationLock(true);

            int frameWidth = width;
            if (width <= height) {
                frameWidth = height;
            }

            int frameHeight = width;
            if (width > height) {
                frameHeight = height;
            }

            AcsAdapter.getInstance().setWndSize(frameWidth, frameHeight);
        }
    }

    final void setView(View vc) {
        if (vc instanceof SurfaceView) {
            SurfaceView sv = (SurfaceView) vc;
            if (sv != this.surfaceView) {
                // Detaches the previously bound view first, so only one view carries these
                // listeners at a time.
                setView(null);
                this.surfaceView = sv;
                sv.getHolder().addCallback(this);
                this.surfaceView.setOnKeyListener(inputEx);
                this.surfaceView.setOnTouchListener(this);
            }
            // Runs even when the same view is bound again, so its current size is reported at
            // once. A view that is not yet laid out has size 0, which surfaceChanged ignores.
            this.surfaceChanged(null, 0, this.surfaceView.getWidth(), this.surfaceView.getHeight());
        } else {
            SurfaceView surfaceView1 = this.surfaceView;
            if (surfaceView1 != null) {
                surfaceView1.getHolder().removeCallback(this);
                this.surfaceView.setOnKeyListener(null);
                this.surfaceView.setOnTouchListener(null);
                this.surfaceView = null;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (touchCallback != null) {
            // The callback sees every touch, even when legacy touch handling is off.
            touchCallback.onTouch(v, event);
        }

        if (legacyTouch) {
            return inputEx.onTouch(v, event);
        } else {
            // Consumes the event without forwarding it.
            return true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (width > 0 && height > 0) {
            AcsInput.setViewSize(width, height);
            updateSize(width,height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public boolean queueInput(Object data) {
        // This entry takes no data.
        return false;
    }
}
