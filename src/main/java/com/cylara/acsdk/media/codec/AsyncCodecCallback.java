/*
 * MediaCodec async callback for a MediaCodecPlayer. Each output buffer is handed to the player
 * with deliverFrame and then released without rendering, and format changes are forwarded as an
 * output event. After the player is released, buffer callbacks do nothing. Exceptions are logged
 * and never leave the callback thread.
 */
package com.cylara.acsdk.media.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.cylara.utils.Logger;

import java.nio.ByteBuffer;

class AsyncCodecCallback extends MediaCodec.Callback
{
	final MediaCodecPlayer owner;

    AsyncCodecCallback(MediaCodecPlayer owner)
	{
		this.owner = owner;
	}

	@Override
	public void onError(MediaCodec codec, MediaCodec.CodecException e)
	{
	    Logger.error(owner.tag, e.toString());
	}

	@Override
	public void onInputBufferAvailable(MediaCodec codec, int index)
	{
		try
		{
			// Once released the player ignores new input slots, so nothing is queued into a codec
			// that is being torn down.
			if (!owner.released)
			{
			    owner.onInputIndex(codec, index);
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
				ByteBuffer raw = codec.getOutputBuffer(index);

                // The buffer is released only after deliverFrame returns. The receiver must finish
                // with or copy the data before then.
                owner.deliverFrame(info, raw);

				// The render flag is false, so the frame is never sent to a surface from here.
				codec.releaseOutputBuffer(index, false);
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
		Logger.info(owner.tag, "onOutputFormatChanged() " + format);
		owner.output.onEvent("onOutputFormatChanged", format);
	}
}
