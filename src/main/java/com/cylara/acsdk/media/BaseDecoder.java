/*
 * Base of the MediaCodec nodes. applyConfig creates the codec on the node's thread (createCodec)
 * ahead of the subclass's setup message, and release frees it there (releaseCodec). The static
 * helpers wrap MediaCodec calls so that a failing codec is logged instead of thrown, and map the
 * stream's codec ids and sample subtypes (1 key frame, 3 config frame) to MediaCodec's terms.
 */
package com.cylara.acsdk.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;

import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Logger;

import java.nio.ByteBuffer;

public abstract class BaseDecoder extends ChainEntry {
    public MediaCodec mediaCodec;
    /** True once the codec has started, until it is stopped. */
    public boolean started;
    protected boolean inputStopped;
    /** Bit 1: a key frame went in, bit 2: a config frame went in, since the codec's last start. */
    protected int sentFlags;
    /** The last config frame, kept readable (position to limit) for injection after a reset. */
    public final ByteBuffer configFrame = ByteBuffer.allocateDirect(64 * 1024);
    public final Stats stats = new Stats();

    protected BaseDecoder(String tag, int trackId, ChainNode output) {
        super(tag, trackId, output);
        configFrame.limit(0);
    }

    protected abstract void createCodec();

    protected abstract void releaseCodec();

    /** The config's "mime", else the MIME type of its "codec" id. */
    protected String getCodecType() {
        return config != null ? config.getString("mime", getMime(config.getInt("codec"))) : null;
    }

    @Override
    public void applyConfig(Bundle config) {
        super.applyConfig(config);
        post(new Runnable() {
            @Override
            public void run() {
                if (mediaCodec == null && !released) {
                    createCodec();
                }
            }
        });
    }

    @Override
    protected void onRelease() {
        releaseCodec();
    }

    /** MIME type of a stream codec id: 31 H.264 video, 61 AAC audio; null for others. */
    public static String getMime(int codec) {
        switch (codec) {
            case 31:
                return MediaFormat.MIMETYPE_VIDEO_AVC;
            case 61:
                return MediaFormat.MIMETYPE_AUDIO_AAC;
            default:
                return null;
        }
    }

    public static MediaCodec createMediaCodec(String mime) {
        try {
            return MediaCodec.createDecoderByType(mime);
        } catch (Exception e) {
            Logger.error("BaseDecoder", "createDecoderByType(" + mime + "): " + e);
            return null;
        }
    }

    public static MediaCodec createMediaEncoder(String mime) {
        try {
            return MediaCodec.createEncoderByType(mime);
        } catch (Exception e) {
            Logger.error("BaseDecoder", "createEncoderByType(" + mime + "): " + e);
            return null;
        }
    }

    public static void releaseMediaCodec(String tag, MediaCodec codec) {
        if (codec != null) {
            try {
                codec.release();
            } catch (Exception e) {
                Logger.error(tag, "release: " + e);
            }
        }
    }

    public static void stopMediaCodec(String tag, MediaCodec codec) {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                Logger.error(tag, "stop: " + e);
            }
        }
    }

    public static void flushMediaCodec(String tag, MediaCodec codec) {
        if (codec != null) {
            try {
                codec.flush();
            } catch (Exception e) {
                Logger.error(tag, "flush: " + e);
            }
        }
    }

    public static boolean startMediaCodec(String tag, MediaCodec codec) {
        try {
            codec.start();
            return true;
        } catch (Exception e) {
            Logger.error(tag, "start: " + e);
            return false;
        }
    }

    public static boolean resetMediaCodec(String tag, MediaCodec codec) {
        try {
            codec.reset();
            return true;
        } catch (Exception e) {
            Logger.error(tag, "reset: " + e);
            return false;
        }
    }

    public static void setMediaCodecCallback(String tag, MediaCodec codec, MediaCodec.Callback callback) {
        try {
            codec.setCallback(callback);
        } catch (Exception e) {
            Logger.error(tag, "setCallback: " + e);
        }
    }

    public static void setCodecParameters(String tag, MediaCodec codec, Bundle params) {
        try {
            codec.setParameters(params);
        } catch (Exception e) {
            Logger.error(tag, "setParameters: " + e);
        }
    }

    public static MediaCodecInfo.CodecCapabilities getCapabilities(String mime, boolean encoder) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() != encoder) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return info.getCapabilitiesForType(type);
                }
            }
        }
        return null;
    }

    public static int toBufferFlags(int subtype) {
        if (subtype == 3) return MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
        if (subtype == 1) return MediaCodec.BUFFER_FLAG_KEY_FRAME;
        return 0;
    }

    public static int toSubtype(int flags) {
        if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return 3;
        if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) return 1;
        return 0;
    }

    public static void readAudioFormat(MediaFormat format, FrameSample frame) {
        frame.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        frame.channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    public static void readVideoFormat(MediaFormat format, FrameSample frame) {
        frame.width = format.getInteger(MediaFormat.KEY_WIDTH);
        frame.height = format.getInteger(MediaFormat.KEY_HEIGHT);
        frame.planeWidth = format.containsKey(MediaFormat.KEY_STRIDE)
                ? format.getInteger(MediaFormat.KEY_STRIDE) : frame.width;
        frame.planeHeight = format.containsKey(MediaFormat.KEY_SLICE_HEIGHT)
                ? format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : frame.height;
    }

    /** Frame and byte counts of one codec session. */
    public static final class Stats {
        public long inputFrames, inputBytes, outputFrames, outputBytes;

        public void reset() {
            inputFrames = inputBytes = outputFrames = outputBytes = 0;
        }

        public void countInput() {
            inputFrames++;
        }

        public void countOutput() {
            outputFrames++;
        }

        public void onInput(StreamSample sample) {
            inputBytes += sample.data.remaining();
        }

        public void onSample(StreamSample sample) {
            outputBytes += sample.data.remaining();
        }
    }
}
