/*
 * Reacts to a new codec id published for a SurfaceVideoPlayer. When the id differs from the one in
 * the player's config, it rewrites the codec and mime entries and schedules a codec reset. Events
 * that are not Integer, and events that arrive before the player has a config, are ignored.
 */
package com.cylara.acsdk.media.codec;

import com.cylara.acsdk.media.BaseDecoder;
import com.cylara.acsdk.media.ValueListener;

class CodecChangeListener implements ValueListener {
    final SurfaceVideoPlayer owner;

    CodecChangeListener(SurfaceVideoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Object event)
    {
        // Events can arrive before applyConfig has run, and there is nothing to compare against
        // until then.
        if (owner.config == null)
        {
            return;
        }

        if ((event instanceof Integer))
        {
            int codecId = owner.config.getInt("codec");
            int newCodecId = ((Integer) event).intValue();
            // Equal ids return early, so repeating the same value never restarts the decoder.
            if (codecId != newCodecId)
            {
                // The codec and mime entries are updated together before resetCodec, so the reset
                // reopens the codec with the new format.
                owner.config.putInt("codec", newCodecId);
                owner.config.putString("mime", BaseDecoder.getMime(newCodecId));

                owner.resetCodec();
            }
        }
    }
}
