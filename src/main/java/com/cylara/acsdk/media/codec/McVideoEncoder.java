/*
 * Encodes raw YUV frames to AVC with MediaCodec. handleSetup picks a color format the codec
 * accepts, configures the codec and prepares a YuvConverter from the source size and format to the
 * target size and format. send passes a frame to the shared queueing path, and encodeInput
 * converts and rotates it into the codec's input buffer. Encoded output flows through the base
 * class to the downstream node.
 */
package com.cylara.acsdk.media.codec;

import android.media.MediaCodec;

import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.libyuv.LibYUV;
import com.cylara.acsdk.libyuv.YuvConverter;
import com.cylara.acsdk.media.BaseDecoder;
import com.cylara.acsdk.media.ChainNode;
import com.cylara.utils.Logger;

import java.nio.ByteBuffer;

public final class McVideoEncoder extends MediaCodecPlayer {
    private final YuvConverter yuvConverter = new YuvConverter();
    private int rotation = 0;

    public McVideoEncoder(ChainNode next) {
        super("MCVideoEncoder", 2, next);
        // Every output sample is sent with id 1.
        sample.id = 1;
    }

    @Override
    protected boolean handleSetup() {
        int srcFormat = config.getInt("src_format");
        int srcWidth = config.getInt("src_width");
        int srcHeight = config.getInt("src_height");
        int dstWidth = config.getInt("width");
        int dstHeight = config.getInt("height");

        int dstColorFormat = selectColorFormat("video/avc");
        // The chosen color format is stored in config before prepareCodec, so the codec is
        // configured with it.
        config.putInt("colorFormat", dstColorFormat);

        if (!prepareCodec(config)) {
            // If configuration fails, the converter is left unchanged and the base setup does not
            // run.
            return false;
        }

        rotation = config.getInt("rotation");
        int dstFormat = YuvConverter.fromColorFormat(dstColorFormat);
        yuvConverter.setSource(srcFormat, srcWidth, srcHeight);
        yuvConverter.setTarget(dstFormat, dstWidth, dstHeight);
        Logger.infof(tag, "YUVHelper: %s(%dx%d) -> %s(%dx%d)",
                LibYUV.formatName(srcFormat), srcWidth, srcHeight,
                LibYUV.formatName(dstFormat), dstWidth, dstHeight);

        return super.handleSetup();
    }

    @Override
    protected void handleStart() {
        // Guards against a second start. Unlike the base class, this start never fetches buffer
        // arrays or starts a drain loop.
        if (started) return;

        started = true;
        stats.reset();
        clock = Clock.create();
        BaseDecoder.startMediaCodec(tag, mediaCodec);
    }

    @Override
    protected void handleResetCodec() {
    }

    @Override
    public boolean queueInput(Object data) {
        try {
            // Frames arriving before any index has been reported through onInputIndex, or after
            // input has stopped, are dropped.
            if (!inputStopped && !pendingInputs.isEmpty()) {
                ByteBuffer frame = (ByteBuffer)data;
                // Needs an array-backed buffer. The array is read from index 0 with remaining() as
                // its length.
                queuePendingInput(frame.array(), frame.remaining());
            }
        } catch (Exception e) {
            Logger.error(tag, e.toString());
            e.printStackTrace();
        }

        // Always returns false, whether the frame was queued or not.
        return false;
    }

    @Override
    protected void onInputIndex(MediaCodec codec, int index) {
        pendingInputs.add(index);
    }

    @Override
    protected void encodeInput(int index, ByteBuffer inputBuffer, byte[] frame, int frameSize) {
        inputBuffer.clear();
        yuvConverter.convert(ByteBuffer.wrap(frame, 0, frameSize), inputBuffer, rotation);
        stats.countInput();

        // The presentation time is the current clock in microseconds, for example 1500 ms becomes
        // 1500000 µs.
        mediaCodec.queueInputBuffer(index, 0, inputBuffer.limit(), Clock.currentMillis() * 1000L, 0);
    }
}
