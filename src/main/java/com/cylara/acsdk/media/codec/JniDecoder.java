/*
 * Decodes an audio or video track with the native JniFrameCodec instead of MediaCodec. applyConfig
 * opens the native decoder from the track config. queueInput passes each sample to it, and decoded
 * frames come back through JniFrameCodec.onFrame to this entry's output. release closes the native
 * side.
 */
package com.cylara.acsdk.media.codec;

import android.os.Bundle;

import com.cylara.acsdk.codec.JniCodec;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.ChainEntry;
import com.cylara.acsdk.media.ChainNode;
import com.cylara.utils.Logger;

/**
 * Native video or Audio decoder
 */
public final class JniDecoder extends ChainEntry
{
    /**
     * Field initializers run after the super constructor returns, so trackId already holds the
     * constructor argument at this point.
     */
    private final JniCodec nativeDecoder = new JniFrameCodec(this, trackId, false);

    public JniDecoder(int trackId, ChainNode output)
	{
		super("JniDecoder", trackId, output);
	}

	@Override
	public void release()
	{
		super.release();
		nativeDecoder.nativeDecClose();
	}

	@Override
	public void applyConfig(Bundle format)
	{
		super.applyConfig(format);
        MediaInfo acceptedFormat = new MediaInfo().fromBundle(trackId, config);
        // The render format is derived from the accepted format and then only its codec is
        // changed. A failed open is only logged, and later decode calls go to the native decoder
        // regardless.
        MediaInfo renderFormat = new MediaInfo().deriveFrom(trackId, acceptedFormat);
		renderFormat.codec = 101;
        boolean decodeReady = nativeDecoder.nativeDecOpen(acceptedFormat, renderFormat, 7);
		Logger.info(tag, "nativeDecOpen=" + decodeReady);
	}

	@Override
    public boolean queueInput(Object object)
	{
		StreamSample sample = (StreamSample) object;

		// Only direct buffers go to the native decoder. Heap-backed samples and samples arriving
		// after release return false.
		if (!released && sample.data.isDirect())
		{
			return nativeDecoder.nativeDecDecode(sample);
		}

		return false;
	}
}
