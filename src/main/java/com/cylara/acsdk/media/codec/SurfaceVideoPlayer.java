/*
 * Base for decoders that render to a Surface. Subclasses supply the surface and bind the view.
 * Commands registered at construction set the listener, the orientation, the view, the codec id,
 * the buffering state and the drawable. Codec creation reads the orientations from config, and
 * only then does isVideo report this as a running video track. handleResetCodec rebuilds the codec
 * in place and tells the listener that playback has paused.
 */
package com.cylara.acsdk.media.codec;

import android.os.Bundle;
import android.view.Surface;
import android.view.View;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.BaseDecoder;
import com.cylara.acsdk.media.ChainNode;
import com.cylara.utils.Logger;

public abstract class SurfaceVideoPlayer extends MediaCodecDecoder {
    protected boolean drawable;
    public int orientation = -1;
    protected int frameOrientation = -1;
    /**
     * Counts consecutive reset attempts. Any successful setup clears it.
     */
    protected int resetCount = 0;
    public boolean codecStarted;

    public SurfaceVideoPlayer(String tag, ChainNode next) {
        super(tag, 2, next);

        registerCallbacks();
    }

    private void registerCallbacks() {
        commands.put("setPlayCallback", new PlayCallbackSetter(this));
        commands.put("setOrientation", new OrientationSetter(this));
        commands.put("bindVideoView", new ViewCallbackSetter(this));
        commands.put("changeCodecId", new CodecChangeListener(this));
        commands.put("buffering", new RenderStateListener(this));
        commands.put("setDrawable", new DrawableListener(this));
    }

    @Override
    protected void createCodec() {
        super.createCodec();

        drawable = true;

        orientation = config.getInt("orientation");
        frameOrientation = config.getInt("frameOrientation");
    }

    @Override
    protected boolean open(Bundle config) {
        Surface surface = getSurface();
        // A surface that exists but is not valid is passed on as null.
        boolean valid = surface != null && surface.isValid();
        if (surface == null)
            Logger.info(this.tag, "Surface=" + surface);
        else
            Logger.info(this.tag, "Surface=" + surface + ", isValid()=" + valid);
        return configureSurface(valid ? surface : null, config);
    }

    protected abstract Surface getSurface();  // may return a invalid surface

    @Override
    protected void handleResetCodec() {
        Logger.info(tag, "[handleResetCodec] enter. times=" + ++resetCount);

        resetting = true;

        zennorio.client.core.player.PlayerListener callback = this.renderListener;
        if (callback != null) {
            // Clearing the flag makes the next decoded frame count as a first frame again.
            firstFrameReported = false;
            callback.onPlayStateChanged(false);
        }

        // Stops and flushes the old codec before it is released.
        handleRelease();
        Logger.info(tag, "re-create MediaCodec");
        BaseDecoder.releaseMediaCodec(tag, mediaCodec);
        mediaCodec = BaseDecoder.createMediaCodec(getCodecType());

        if (handleSetup()) {
            resetCount = 0;
        } else {
            // On failure, a further reset is scheduled and resetCount keeps growing.
            scheduleReset(true);
        }

        resetting = false;

        Logger.info(tag, "[handleResetCodec] leave.");
    }

    @Override
    protected boolean handleSetup() {
        // Recorded so that isVideo reflects whether the last setup succeeded.
        codecStarted = super.handleSetup();
        return codecStarted;
    }

    @Override
    protected boolean isVideo() {
        return started && codecStarted && drawable;
    }

    protected abstract void setView(View view);

    @Override
    public void setActive(boolean paused) {
        super.setActive(paused);

        if (!paused) {
            // A later reactivation reports its first frame again.
            firstFrameReported = false;

            if (syncMode) {
                sendMessage(104);
            }
        }
    }

    @Override
    protected void onInputError(String error, StreamSample sample) {
        Logger.warn(tag, error + sample);
        // A key frame is requested only once until the flag is cleared.
        if (!awaitingKeyFrame) {
            awaitingKeyFrame = true;
            AcsAdapter.getInstance().requestIframe();
        }
    }
}
