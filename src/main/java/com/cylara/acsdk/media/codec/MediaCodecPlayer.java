/*
 * Drives a MediaCodec from Handler messages: 100 runs setup, 101 resets state, 102 starts, 103
 * recreates the codec and 110 drains output. setup reads the sync-mode flag before posting 100. In
 * async mode a codec callback is set before configuration. In sync mode handleStart fetches the
 * buffer arrays and drainOutput reschedules itself with 110 until stopped. Every output buffer
 * goes through deliverFrame, which makes sure a config frame is sent downstream before any data
 * frame.
 */
package com.cylara.acsdk.media.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Message;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.BaseDecoder;
import com.cylara.acsdk.media.ChainNode;
import com.cylara.acsdk.media.CodecStarter;
import com.cylara.utils.Logger;
import com.cylara.utils.StreamRecorder;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/***
 * A general class for encoding or decoding stream data with Android MediaCodec.
 */
public abstract class MediaCodecPlayer extends BaseDecoder {
    /**
     * One sample object is reused for every frame sent downstream and is reset before each use.
     */
    protected final StreamSample sample = new StreamSample();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    protected boolean syncMode;
    protected ByteBuffer[] inputBuffers;
    protected ByteBuffer[] outputBuffers;
    protected Clock clock;
    protected final StreamRecorder recorder = new StreamRecorder();
    /**
     * Indexes of free codec input buffers, taken one at a time by queuePendingInput.
     */
    protected final BlockingQueue<Integer> pendingInputs = new LinkedBlockingQueue<>();
    protected boolean firstFrameSent;

    public MediaCodecPlayer(String tag, int trackId, ChainNode next) {
        super(tag, trackId, next);

        sample.trackId = trackId;
    }

    @Override
    protected void createCodec() {
        mediaCodec = BaseDecoder.createMediaEncoder(getCodecType());
    }

    @Override
    protected void releaseCodec() {
        resetState();
        BaseDecoder.releaseMediaCodec(tag, mediaCodec);
        recorder.close();
        mediaCodec = null;
    }

    protected abstract void onInputIndex(MediaCodec codec, int index);

    protected final MediaCodec.Callback createCallback() {
        return new AsyncCodecCallback(this);
    }

    protected final boolean configureEncoder(MediaInfo mediaInfo, Bundle config) {
        if (!syncMode) {
            // MediaCodec requires the callback to be set before configure for async operation.
            BaseDecoder.setMediaCodecCallback(tag, mediaCodec, createCallback());
        }

        return CodecStarter.configureEncoder(mediaCodec, mediaInfo, config);
    }

    protected final boolean configureDecoder(MediaInfo mediaInfo, Bundle config) {
        if (!syncMode) {
            BaseDecoder.setMediaCodecCallback(tag, mediaCodec, createCallback());
        }
        return CodecStarter.configure(mediaCodec, mediaInfo, config);
    }

    protected final boolean prepareCodec(Bundle config) {
        MediaInfo mediaInfo = new MediaInfo().fromBundle(trackId, config);
        // Always configures the codec as an encoder.
        return configureEncoder(mediaInfo, config);
    }

    protected void resetState() {
        // The flags are cleared first so that drainOutput stops posting 110.
        started = false;
        stopped = true;
        inputStopped = true;

        // Empties the stored config frame so a later session cannot resend it.
        configFrame.position(0).limit(0);

        pendingInputs.clear();

        BaseDecoder.flushMediaCodec(tag, mediaCodec);
        BaseDecoder.stopMediaCodec(tag, mediaCodec);

        outputBuffers = null;
        inputBuffers = null;
    }

    protected void requestSyncFrame() {
        Bundle args = new Bundle();
        // Asks the encoder to produce a key frame as soon as possible.
        args.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        BaseDecoder.setCodecParameters(tag, mediaCodec, args);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // Each step catches its own exception, so one failure does not stop the handler
                // from processing later messages.
                try {
                    handleSetup();
                } catch (Exception e) {
                    Logger.error(tag, e.toString());
                    e.printStackTrace();
                }

                break;
            case 101:
                try {
                    resetState();
                } catch (Exception e) {
                    Logger.error(tag, e.toString());
                    e.printStackTrace();
                }

                break;
            case 102:
                try {
                    handleStart();
                } catch (Exception e) {
                    Logger.error(tag, e.toString());
                    e.printStackTrace();
                }

                break;
            case 103:
                try {
                    handleResetCodec();
                } catch (Exception e) {
                    Logger.error(tag, e.toString());
                    e.printStackTrace();
                }

                break;
            case 110:
                try {
                    drainOutput(mediaCodec);
                } catch (Exception e) {
                    Logger.error(tag, e.toString());
                    e.printStackTrace();
                }

                break;
            default:
                // Returns false for codes not handled here, so other handlers can process them.
                return false;
        }

        return true;
    }

    /**
     * The base version only resets state. Subclasses configure the codec first and then call this
     * method.
     */
    protected boolean handleSetup() {
        pendingInputs.clear();

        stopped = false;
        inputStopped = false;
        firstFrameSent = false;

        return true;
    }

    protected void handleStart() {
        started = true;
        stats.reset();
        clock = Clock.create();

        BaseDecoder.startMediaCodec(tag, mediaCodec);

        if (syncMode) {
            // The legacy buffer arrays can only be fetched once the codec has started. Posting 110
            // begins the drain loop.
            inputBuffers = mediaCodec.getInputBuffers();
            outputBuffers = mediaCodec.getOutputBuffers();
            sendMessage(109);
            sendMessage(110);
        }
    }

    protected abstract void handleResetCodec();

    @Override
    public final void release() {
        // Setting the flags before releasing stops the drain loop from rescheduling itself.
        stopped = true;
        inputStopped = true;

        super.release();
    }

    @Override
    public final void start() {
        sendMessage(102);
    }

    @Override
    public void applyConfig(Bundle bundle) {
        super.applyConfig(bundle);
        // Read before posting 100, so handleSetup and the configure methods see the right mode.
        syncMode = config.getBoolean("mediaCodecForceSyncMode");
        sendMessage(100);
        AcsConfigEx.nativeSetEncodeType(trackId, "MediaCodec" + (syncMode ? "-sync" : "-async"));
    }

    protected abstract void encodeInput(int index, ByteBuffer inBuf, byte[] frame, int frameSize);

    protected final void queueInputBuffer(byte[] frame, int frameSize) {
        if (inputBuffers != null && frame.length > 0) {
            // Waits up to 2,000,000 µs (2 s) for a free input buffer. On timeout the index is
            // negative and the frame is skipped.
            int index = mediaCodec.dequeueInputBuffer(2000000);
            if (index >= 0 && index < inputBuffers.length) {
                ByteBuffer inputBuffer = inputBuffers[index];
                encodeInput(index, inputBuffer, frame, frameSize);
            }
        }
    }

    protected final void queuePendingInput(byte[] frame, int frameSize) {
        // Never waits. Without a pending index, or with an empty frame, the frame is skipped.
        if (!pendingInputs.isEmpty() && frameSize > 0) {
            int index = pendingInputs.poll();
            ByteBuffer inputBuffer = mediaCodec.getInputBuffer(index);
            encodeInput(index, inputBuffer, frame, frameSize);
        }
    }

    protected int selectColorFormat(final String mime) {
        int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        MediaCodecInfo.CodecCapabilities capabilities = BaseDecoder.getCapabilities(mime, true);

        if (capabilities != null) {
            String msg = "colorFormats = ";
            // Builds a log line listing every supported format and trims the trailing ", ".
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                msg += capabilities.colorFormats[i] + ", ";
            }
            Logger.info(tag, msg.substring(0, msg.length() - 2));

            // Takes the first semi-planar or planar format in the codec's own order. If neither is
            // listed, or no capabilities are found, the semi-planar default stays.
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                        || capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    colorFormat = capabilities.colorFormats[i];
                    break;
                }
            }
        }

        return colorFormat;
    }

    @Override
    public boolean queueInput(Object data) {
        return false;
    }

    protected final void setTimestamps(AcsStatistic.AcsPerf perf, MediaCodec.BufferInfo bufferInfo) {
        if (bufferInfo.presentationTimeUs > 0) {
            // Converts to milliseconds, for example 33366 µs becomes 33 ms, then maps that through
            // this session's clock.
            long timestamp = bufferInfo.presentationTimeUs / 1000;
            perf.ticks[0] = Clock.currentTicks();
            perf.ticks[1] = clock.toClockTime(timestamp);
            AcsAdapter.getInstance().reportPerf(perf, 2);
        } else {
            // Without a presentation time, only the current tick is recorded, and it is reported
            // under both 1 and 2.
            perf.ticks[0] = Clock.currentTicks();
            AcsAdapter.getInstance().reportPerf(perf, 1);
            AcsAdapter.getInstance().reportPerf(perf, 2);
        }
    }

    protected final void sendConfigFrame(MediaCodec.BufferInfo bufferInfo) {
        sample.reset();
        sample.data = configFrame;
        sample.subtype = 3;

        if (bufferInfo.presentationTimeUs > 0) {
            setTimestamps(sample.perf, bufferInfo);
        } else {
            sample.perf.ticks[0] = Clock.currentTicks();
            AcsAdapter.getInstance().reportPerf(sample.perf, 1);
            AcsAdapter.getInstance().reportPerf(sample.perf, 2);
        }

        // firstFrameSent follows the send result, so a failed config frame is tried again on the
        // next output frame.
        firstFrameSent = output.accept(sample);
        if (!firstFrameSent) {
            Logger.error(tag, "AcsPlayer.send(CONFIG_FRAME) failed");
        }
    }

    protected final void drainOutput(MediaCodec codec) {
        // Waits up to 100 ms for output.
        int outIndex = codec.dequeueOutputBuffer(bufferInfo, 100000);
        if (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = mediaCodec.getOutputFormat();
                Logger.info(tag, logPrefix + "INFO_OUTPUT_FORMAT_CHANGED: " + format);

                output.onEvent("onOutputFormatChanged", format);
            } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // In sync mode, output indexes are looked up in this array, so it must be
                // refreshed when the codec reports new buffers.
                outputBuffers = codec.getOutputBuffers();
            } else if (outIndex >= 0) {
                deliverFrame(bufferInfo, outputBuffers[outIndex]);

                // Release output buffer
                codec.releaseOutputBuffer(outIndex, false);
            }
        }

        if (!stopped && !inputStopped) {
            // Reposts itself so draining continues on the handler thread until stopped.
            sendMessage(110);
        }
    }

    protected final void deliverFrame(MediaCodec.BufferInfo bufferInfo, ByteBuffer inBuffer) {
        // Limits the buffer to the valid output bytes, from offset to offset + size.
        inBuffer.position(bufferInfo.offset).limit(bufferInfo.offset + bufferInfo.size);
        if (recorder.isEnabled()) {
            recorder.record(inBuffer);
        }

        int subtype = BaseDecoder.toSubtype(bufferInfo.flags);
        if (subtype == 3) {
            Logger.info(tag, "CONFIG_FRAME=" + inBuffer.remaining());
            // The config bytes are copied because the codec buffer is released right after this
            // call. The mark and reset leave the codec buffer's position as it was.
            configFrame.clear();
            inBuffer.mark();
            configFrame.put(inBuffer).flip();
            inBuffer.reset();

            sendConfigFrame(bufferInfo);
        } else {
            if (subtype == MediaCodec.BUFFER_FLAG_SYNC_FRAME) {
                Logger.info(tag, "KEY_FRAME=" + inBuffer.remaining());
            }

            if (!firstFrameSent) {
                // Until a config frame has been delivered, the stored config is sent instead of
                // this frame, and this frame is not forwarded.
                sendConfigFrame(bufferInfo);
            } else {
                if (!stopped) {
                    sample.reset();
                    sample.data = inBuffer;
                    sample.subtype = subtype;
                    setTimestamps(sample.perf, bufferInfo);

                    // Samples flagged as excluded are still sent but are not counted in the stats.
                    if (!sample.isExcludedFromStats()) {
                        stats.countOutput();
                        stats.onSample(sample);
                    }

                    output.accept(sample);
                }
            }
        }
    }
}
