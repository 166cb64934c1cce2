/*
 * MediaCodec async callback for a MediaCodecDecoder. Freed input slots either carry the stored
 * config frame or are queued for queueAsyncInput. Outputs are counted, delivered through
 * onOutputFrame and released, with rendering for video. The first output of a render track reports
 * rendering started. Codec errors schedule a reset through resetCodec; other exceptions are logged and
 * kept inside the callback.
 */
package com.cylara.acsdk.media.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.cylara.acsdk.core.AcsCore;
import com.cylara.utils.Logger;

import java.nio.ByteBuffer;

class DecoderCallback extends MediaCodec.Callback
{
	final MediaCodecDecoder owner;

    DecoderCallback(MediaCodecDecoder owner)
	{
		this.owner = owner;
	}

	@Override
	public void onError(MediaCodec codec, MediaCodec.CodecException codecException)
	{
		Logger.info(owner.tag, owner.logPrefix + "onError: " + codecException.toString());
		owner.resetCodec();
    }

	@Override
	public void onInputBufferAvailable(MediaCodec codec, int index)
	{
		try
		{
			// The first slot after setup is used for the stored config when one exists. After
			// that, bit 2 is set and slots go to queueAsyncInput.
			if (!owner.isConfigSent() && owner.configFrame.remaining() > 0)
			{
				// inject the stored config frame before any regular frame
				final ByteBuffer buffer = owner.mediaCodec.getInputBuffer(index);
				buffer.clear();

				buffer.put(owner.configFrame);
				// Flip after put rewinds configFrame, so the same bytes can be injected again
				// after the next reset.
				owner.configFrame.flip();

				int position = buffer.position();
				owner.addSentFlags(2);

				Logger.info(owner.tag, owner.logPrefix + "injectConfigFrame " + position);
				owner.mediaCodec.queueInputBuffer(index, 0, position, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
			}
			else
			{
				// Publishing the index wakes a queueAsyncInput call that is polling for a slot.
				owner.inputIndexQueue.add(index);
			}
		}
		catch (Exception e)
		{
			Logger.error(owner.tag, e.toString());
			e.printStackTrace();
		}
    }

	@Override
	public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info)
	{
		try
		{
			if (!owner.released)
			{
				ByteBuffer buffer = codec.getOutputBuffer(index);

				owner.stats.countOutput();

				// Incremented before onOutputFrame, so the first delivered frame sees outputCount
				// == 1.
				owner.outputCount++;

				owner.onOutputFrame(buffer, info);

				codec.releaseOutputBuffer(index, owner.isVideo());

				if (!owner.firstFrameReported && AcsCore.isRenderTrack(owner.trackId))
				{
					if (owner.renderListener != null)
					{
						owner.firstFrameReported = true;
						owner.renderListener.onRenderStateChanged(true);
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.error(owner.tag, e.toString());
			e.printStackTrace();
		}
    }

	@Override
	public void onOutputFormatChanged(MediaCodec codec, MediaFormat format)
	{
		Logger.info(owner.tag, owner.logPrefix + "INFO_OUTPUT_FORMAT_CHANGED: " + format);
		owner.onFormatChanged(format);
    }
}
