/*
 * Audio track decoder (track id 1) built on MediaCodecDecoder. It opens the codec without a
 * surface. It resets in place: stop and flush, reset or recreate the MediaCodec, then run setup
 * again. When a surface returns in sync mode, it restarts the drain loop.
 */
package com.cylara.acsdk.media.codec;

import android.os.Bundle;

import com.cylara.acsdk.media.BaseDecoder;
import com.cylara.acsdk.media.ChainNode;
import com.cylara.utils.Logger;

public final class MediaCodecAudioDecoder extends MediaCodecDecoder {
    public MediaCodecAudioDecoder(ChainNode node) {
        super("MCAudioDecoder", 1, node);
    }

    @Override
    protected boolean open(Bundle acceptedFormat)
    {
        return openCodec(acceptedFormat);
    }

    @Override
    protected void handleResetCodec()
    {
        // Runs on the handler for message 103, which scheduleReset posts.
        Logger.info(tag, "[handleResetCodec] enter.");

        // Set for the whole reset so scheduleReset logs and skips any non-forced reset requested
        // in the meantime.
        resetting = true;

        // Stops and flushes the codec and clears the input index queue, sent flags and sync buffer
        // arrays, so setup starts from an empty state.
        handleRelease();

        // A codec that cannot be reset is released and replaced with a new instance of the same
        // codec type.
        if (!BaseDecoder.resetMediaCodec(tag, mediaCodec))
        {
            Logger.info(tag, "re-create MediaCodec");

            BaseDecoder.releaseMediaCodec(tag, mediaCodec);
            mediaCodec = BaseDecoder.createMediaCodec(getCodecType());
        }

        handleSetup();

        resetting = false;
        Logger.info(tag, "[handleResetCodec] leave.");
    }

    @Override
    public void setActive(boolean isLost)
    {
        super.setActive(isLost);

        // Losing the surface, or handleSetup finishing, ends the sync drain loop. Posting 104 when
        // the surface comes back starts drainOutput again.
        if (!isLost && syncMode)
        {
            sendMessage(104);
        }
    }
}
