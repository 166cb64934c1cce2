/*
 * MediaCodec decoder base for one track, working in async mode (a DecoderCallback feeds input slot
 * indices into inputIndexQueue) or sync mode (dequeue calls plus a self-reposting drain message).
 * applyConfig posts 100, which runs handleSetup to configure and start the codec. Failures post
 * 103 through scheduleReset, and subclasses rebuild the codec there. sentFlags records what has
 * gone into the current session (bit 1 key frame, bit 2 config), and a stored config frame is
 * injected before the first regular frame. perfQueue pairs each queued input's perf record with
 * the next output frame.
 */
package com.cylara.acsdk.media.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.AcsStatistic.AcsPerf;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.BaseDecoder;
import com.cylara.acsdk.media.ChainNode;
import com.cylara.acsdk.media.CodecStarter;
import com.cylara.utils.Logger;
import zennorio.client.core.player.PlayerListener;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Base MediaCodec decoder.
 */
public abstract class MediaCodecDecoder extends BaseDecoder
{
    /**
     * One FrameSample is reused for every output frame and format change. Receivers must not keep
     * it past the onFrame call.
     */
    protected final FrameSample outputFrame = new FrameSample();
    /**
     * FIFO of perf records, one per non-config input, consumed in order by attachOutputPerf.
     */
    protected final Queue<AcsPerf> perfQueue = new LinkedBlockingQueue<AcsPerf>();
    /**
     * Filled by DecoderCallback.onInputBufferAvailable and drained by queueAsyncInput, which
     * blocks on it.
     */
    final BlockingQueue<Integer> inputIndexQueue = new LinkedBlockingQueue<Integer>();
    private final Object lock = new Object();
    protected boolean awaitingKeyFrame;
    protected boolean resetting;
    protected long startTimeMs;
    protected long outputCount;
    protected PlayerListener renderListener;
    protected boolean firstFrameReported;
    protected boolean syncMode;
    /**
     * Set while queueSyncInput waits on lock, so handleSetup and onWake only notify when someone
     * is waiting.
     */
    private boolean waitingForLock;
    /**
     * Sync-mode buffer arrays indexed by dequeue results. Null means the codec is not started in
     * sync mode.
     */
    private ByteBuffer[] outputBuffers;
    private ByteBuffer[] inputBuffers;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public MediaCodecDecoder(String name, int trackId, ChainNode output)
    {
        super(name, trackId, output);
    }

    /**
     * Creates the MediaCodec, retrying up to three times.
     */
    @Override
    protected void createCodec()
    {
        // startTimeMs is the reference for the startup time that handleSetup reports for video.
        startTimeMs = SystemClock.uptimeMillis();
        outputCount = 0;

        // try System.gc
        for (int i = 0; i < 3; i++)
        {
            if (Thread.interrupted())
            {
                break;
            }

            mediaCodec = BaseDecoder.createMediaCodec(getCodecType());
            if (mediaCodec != null)
            {
                break;
            }

            try
            {
                Logger.info(tag, " -- System.gc() --");
                System.gc();
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                // Keeps the interrupt, so the check at the top of the loop stops the retries.
                Thread.currentThread().interrupt();
            }
            catch (Exception ignore)
            {
            }
        }

        if (mediaCodec == null)
        {
            // mark decoder closed
            stopped = true;
            released = true;
        }
        else if (AcsCore.isRenderTrack(trackId))
        {
            if (renderListener != null)
            {
                // Clearing the flag lets the first output of the new codec report rendering true
                // again.
                firstFrameReported = false;
                renderListener.onRenderStateChanged(false);
            }
        }
    }

    /**
     * force bypasses the stopped check and the already-resetting guard. handleMessage uses it when
     * a reset itself throws, so failed resets keep retrying.
     */
    protected final void scheduleReset(boolean force)
    {
        if (released || mediaCodec == null)
        {
            return;
        }

        if (!stopped || force)
        {
            if (resetting && !force)
            {
                Logger.warn(tag, "--- already resetting ---");
            }
            else
            {
                sendMessageDelayed(103, 100);
                // The reset is posted 100 ms later. resetting stays true only while that message
                // is pending, so repeated calls within the window are logged and skipped.
                resetting = hasMessage(103);
            }
        }
    }

    @Override
    protected void releaseCodec()
    {
        // Stop, flush and buffer cleanup happen before the MediaCodec is released.
        handleRelease();
        // Any perf records still pending are returned to the pool, since no output will consume
        // them.
        com.cylara.acsdk.media.PerfPool.recycleAll(perfQueue);
        BaseDecoder.releaseMediaCodec(tag, mediaCodec);
        mediaCodec = null;
    }

    protected final boolean openCodec(Bundle acceptedFormat)
    {
        return configureCodec(new MediaInfo().fromBundle(trackId, acceptedFormat), acceptedFormat);
    }

    /**
     * Drains perfQueue, recording event 5 for each pending record and returning it to the pool.
     * Used when inputs will produce no output (after a stop or a failed queue).
     */
    protected final void dropPerfQueue()
    {
        Logger.warn(tag, "-- dropPerfQueue --");

        AcsPerf perf;

        while (true)
        {
            perf = perfQueue.poll();
            if (perf == null)
            {
                break;
            }

            com.cylara.acsdk.adapter.AcsAdapter.getInstance().recordPerfEvent(trackId, perf, 5);

            com.cylara.acsdk.media.PerfPool.recycle(perf);
        }
    }

    protected final MediaCodec.Callback createCallback()
    {
        // A new DecoderCallback for each configure, installed by the start methods in async mode.
        return new DecoderCallback(this);
    }

    /**
     * Stops and flushes the codec and clears the session: queued input indices, started, sentFlags
     * and the sync buffer arrays. The config frame must therefore be sent again before the decoder
     * accepts regular frames.
     */
    protected void handleRelease()
    {
        Logger.info(tag, logPrefix + "[handleRelease] enter");

        inputIndexQueue.clear();

        started = false;
        sentFlags = 0;

        outputBuffers = null;
        inputBuffers = null;

        BaseDecoder.stopMediaCodec(tag, mediaCodec);

        BaseDecoder.flushMediaCodec(tag, mediaCodec);

        dropPerfQueue();

        Logger.info(tag, logPrefix + "[handleRelease] leave");
    }

    @Override
    public boolean handleMessage(Message message)
    {
        switch (message.what)
        {
        case 100:
            try
            {
                // Setup failure does not throw; it returns false, which is also turned into a
                // delayed reset.
                if (!handleSetup())
                {
                    resetCodec();
                }
            }
            catch (Exception e)
            {
                Logger.error(tag, e.toString());
                e.printStackTrace();
                resetCodec();
            }

            return true;

        case 103:
            try
            {
                handleResetCodec();
            }
            catch (Exception e)
            {
                Logger.error(tag, e.toString());
                e.printStackTrace();
                // A reset that throws is retried with force, which ignores the stopped and
                // resetting guards.
                scheduleReset(true);
            }

            return true;

        case 101:
            try
            {
                handleRelease();
            }
            catch (Exception e)
            {
                Logger.error(tag, e.toString());
                e.printStackTrace();
            }

            return true;

        // One drain step. drainOutput reposts 104 itself while the decoder is live.
        case 104:
            try
            {
                drainOutput(mediaCodec);
            }
            catch (Exception e)
            {
                Logger.error(tag, e.toString());
                e.printStackTrace();
                resetCodec();
            }

            return true;
        }

        return false;
    }

    protected abstract void handleResetCodec();

    /**
     * Order matters: the queue, stats and flags are cleared before open(config) lets the subclass
     * configure the codec. The codec is then started, and only after a successful start is started
     * set to true.
     */
    protected boolean handleSetup()
    {
        Logger.info(tag, logPrefix + "[handleSetup] enter");

        inputIndexQueue.clear();
        stats.reset();
        sentFlags = 0;

        boolean configured = open(config);

        if (configured)
        {
            configured = BaseDecoder.startMediaCodec(tag, mediaCodec);
            if (configured)
            {
                started = true;
                if (trackId == 2)
                {
                    // A new video session asks the sender for an I-frame, since frames after a
                    // reset cannot be decoded without a key frame.
                    com.cylara.acsdk.adapter.AcsAdapter.getInstance().requestIframe();
                    // outputCount is zero only when nothing has been decoded since createCodec, so
                    // the startup time is reported just once per codec created.
                    if (outputCount == 0)
                    {
                        AcsStatistic.nativeStatsStreaming(5, SystemClock.uptimeMillis() - startTimeMs);
                    }
                }

                if (syncMode)
                {
                    // The array getters are used in sync mode; queueSyncInput and drainOutput
                    // index these arrays with dequeue results.
                    inputBuffers = mediaCodec.getInputBuffers();
                    outputBuffers = mediaCodec.getOutputBuffers();

                    sendMessage(104);

                    // Wakes a queueSyncInput call that is blocked waiting for inputBuffers to be
                    // set.
                    synchronized (lock)
                    {
                        if (waitingForLock)
                        {
                            Logger.info(tag, "mLock.notify()");
                            lock.notify();
                        }
                    }
                }
            }
        }

        Logger.info(tag, logPrefix + "[handleSetup] leave, result=" + configured);

        return configured;
    }

    protected abstract boolean open(Bundle acceptedFormat);

    /**
     * Bit 2 of sentFlags is set when a config frame is queued; every stop or setup clears it.
     */
    protected boolean isConfigSent()
    {
        return ((sentFlags & 2) == 2);
    }

    protected boolean isKeyFrameSent()
    {
        return ((sentFlags & 1) == 1);
    }

    protected boolean isVideo()
    {
        return (trackId == 2);
    }

    final void addSentFlags(int flags)
    {
        sentFlags |= flags;
    }

    public final void resetCodec()
    {
        scheduleReset(false);
    }

    @Override
    public final void release()
    {
        // forbid going into queueInput
        stopped = true;
        released = true;

        super.release();
    }

    /**
     * No work here; the codec starts from handleSetup after applyConfig posts message 100.
     */
    @Override
    public final void start()
    {
    }

    protected final void trackInputPerf(StreamSample sample)
    {
        // Config frames produce no output frame, so their perf is closed with event 5 at once
        // instead of waiting in perfQueue.
        if (sample.isConfigFrame())
        {
            com.cylara.acsdk.adapter.AcsAdapter.getInstance().recordPerfEvent(trackId, sample.perf, 5);
        }
        else
        {
            // The perf is copied into a pooled record because the sample's own perf object stays
            // with the sample.
            AcsPerf perf = com.cylara.acsdk.media.PerfPool.obtain();
            perf.copyFrom(sample.perf);
            com.cylara.acsdk.adapter.AcsAdapter.getInstance().reportPerf(perf, 5);
            perfQueue.offer(perf);
        }
    }

    /**
     * Attach a specified frame into the codec's input
     *
     * @param sample The incoming stream sample
     * @return true if the stream is dispatched to the MediaCodec's input,
     * otherwise false indicates failure.
     */
    protected final boolean queueAsyncInput(StreamSample sample)
    {
        // The config frame is saved even when the decoder is stopped, so it can be injected after
        // the next setup.
        if (sample.isConfigFrame())
        {
            sample.copyTo(configFrame);
        }

        if (stopped || released)
        {
            return false;
        }

        if (!canQueueInput(sample))
        {
            onInputError("asyncInputError-1:", sample);
            return false;
        }

        Integer index;
        boolean releasedWhileWaiting;

        try
        {
            // Blocks up to 2 s for DecoderCallback to publish a free input slot. A timeout counts
            // as an input error.
            index = inputIndexQueue.poll(2000, TimeUnit.MILLISECONDS);
            if (index == null)
            {
                onInputError("asyncInputError-2:", sample);
                return false;
            }

            // released is checked again because release may have happened during the wait.
            releasedWhileWaiting = released;
        }
        catch (Exception ignored)
        {
            onInputError("asyncInputError-3:", sample);
            return false;
        }

        if (releasedWhileWaiting)
        {
            return false;
        }

        if (sample.isConfigFrame())
        {
            sentFlags |= 2;
            Logger.info(tag, logPrefix + "CONFIG_FRAME=" + sample.data.remaining());
        }
        else if (sample.isKeyFrame())
        {
            // A key frame clears awaitingKeyFrame and sets bit 1, which lets later video frames
            // through canQueueInput.
            awaitingKeyFrame = false;
            sentFlags |= 1;
            Logger.info(tag, logPrefix + "KEY_FRAME=" + sample.data.remaining());
        }

        if (!sample.isConfigFrame())
        {
            stats.onInput(sample);
            stats.countInput();
        }

        ByteBuffer dataBuffer = mediaCodec.getInputBuffer(index);
        // Copies the sample data into the codec's slot. Its remaining bytes become the queued
        // size, and the presentation time is always 0.
        sample.copyTo(dataBuffer);

        trackInputPerf(sample);

        int flags = BaseDecoder.toBufferFlags(sample.subtype);
        mediaCodec.queueInputBuffer(index, 0, dataBuffer.remaining(), 0, flags);

        return true;
    }

    /**
     * Gatekeeping per track: audio (1) needs the config sent or this frame to be config; video (2)
     * also accepts a key frame. Other track ids pass everything. Example: a video delta frame
     * right after a reset, with sentFlags 0, is rejected.
     */
    protected boolean canQueueInput(StreamSample sample)
    {
        if (trackId == 1)
        {
            return isConfigSent() || sample.isConfigFrame();
        }
        else if (trackId == 2)
        {
            return isKeyFrameSent() || sample.isConfigFrame() || sample.isKeyFrame();
        }

        return true;
    }

    protected final boolean queueSyncInput(StreamSample sample)
    {
        if (sample.isConfigFrame())
        {
            sample.copyTo(configFrame);
        }

        if (stopped || released)
        {
            return false;
        }

        // Double-checked under lock: waits up to 1 s for handleSetup to set the buffer arrays. If
        // they are still null afterwards, the input fails.
        if (inputBuffers == null)
        {
            synchronized (lock)
            {
                if (inputBuffers == null)
                {
                    try
                    {
                        waitingForLock = true;
                        Logger.info(tag, "mLock.wait()");
                        lock.wait(1000);
                    }
                    catch (Exception ignored)
                    {
                    }
                    finally
                    {
                        waitingForLock = false;
                    }
                }
            }
        }

        if (!canQueueInput(sample) || inputBuffers == null)
        {
            onInputError("syncInputError-1:", sample);
            return false;
        }

        int index;

        try
        {
            // Timeout is in microseconds: 2,000,000 µs is 2 s.
            index = mediaCodec.dequeueInputBuffer(2000000);
            if (index < 0)
            {
                onInputError("syncInputError-2:", sample);
                return false;
            }
        }
        catch (Exception ignored)
        {
            onInputError("syncInputError-3:", sample);
            return false;
        }

        if (sample.isConfigFrame())
        {
            sentFlags |= 2;
            Logger.info(tag, logPrefix + "CONFIG_FRAME=" + sample.data.remaining());
        }
        else if (sample.isKeyFrame())
        {
            awaitingKeyFrame = false;
            sentFlags |= 1;
            Logger.info(tag, logPrefix + "KEY_FRAME=" + sample.data.remaining());
        }

        // A regular frame that the stored config goes before is counted by the nested call.
        if (!sample.isConfigFrame() && isConfigSent())
        {
            stats.onInput(sample);
            stats.countInput();
        }

        ByteBuffer dataBuffer = inputBuffers[index];

        // The first regular frame of a session uses this slot for the stored config, tagged
        // BUFFER_FLAG_CODEC_CONFIG. Flipping configFrame after the put makes it readable again for
        // the next injection.
        if (!isConfigSent() && !sample.isConfigFrame())
        {
            // inject the stored config frame first, then queue the regular frame
            dataBuffer.clear();
            dataBuffer.put(configFrame);
            configFrame.flip();
            int position = dataBuffer.position();

            // Bit 2 is set before the call below, so the repeated check passes and the sample goes
            // on to be queued.
            sentFlags |= 2;

            Logger.info(tag, logPrefix + "injectConfigFrame " + position);
            mediaCodec.queueInputBuffer(index, 0, position, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);

            // Goes through queueSyncInput again, which takes a new input slot for the sample itself;
            // queueInput records the perf of a failure once.
            return queueSyncInput(sample);
        }

        sample.copyTo(dataBuffer);

        trackInputPerf(sample);

        int flags = BaseDecoder.toBufferFlags(sample.subtype);
        mediaCodec.queueInputBuffer(index, 0, dataBuffer.remaining(), 0, flags);

        return true;
    }

    protected void onInputError(String what, StreamSample sample)
    {
    }

    @Override
    public final void applyConfig(Bundle format)
    {
        super.applyConfig(format);

        // reset buffer on config changed
        configFrame.position(0).limit(0);

        syncMode = config.getBoolean("mediaCodecForceSyncMode");

        // Setup runs on the handler thread through message 100, not inline.
        sendMessage(100);

        AcsConfigEx.nativeSetDecodeType(trackId, "MediaCodec" + (syncMode ? "-sync" : "-async"));
        AcsConfigEx.nativeSetRenderType(trackId, tag);
    }

    @Override
    public boolean queueInput(Object object)
    {
        StreamSample sample = (StreamSample) object;

        boolean queued;

        if (syncMode)
        {
            queued = queueSyncInput(sample);
        }
        else
        {
            queued = queueAsyncInput(sample);
        }

        // A rejected sample never reaches the codec. The pending perf queue is drained and the
        // sample's perf is closed with event 5.
        if (!queued)
        {
            dropPerfQueue();
            com.cylara.acsdk.adapter.AcsAdapter.getInstance().recordPerfEvent(trackId, sample.perf, 5);
        }

        return queued;
    }

    @Override
    public void onWake()
    {
        super.onWake();

        // In sync mode this releases a thread waiting for buffers and flushes the codec. In async
        // mode it puts index 0 in an empty queue so a waiting poll returns.
        if (syncMode)
        {
            if (waitingForLock)
            {
                synchronized (lock)
                {
                    lock.notify();
                }
            }
            
            if (mediaCodec != null) {
            	BaseDecoder.flushMediaCodec(tag, mediaCodec);
            }
        }
        else if (inputIndexQueue.isEmpty())
        {
            inputIndexQueue.add(0);
        }
    }

    /**
     * SYNC mode
     */
    protected final void drainOutput(MediaCodec codec)
    {
        int status;
        final MediaCodec.BufferInfo info = bufferInfo;

        // Waits up to 100 ms (100,000 µs) for output, so each 104 message is short and the loop
        // reposts itself.
        status = codec.dequeueOutputBuffer(info, 100000);

        if (status != MediaCodec.INFO_TRY_AGAIN_LATER)
        {
            if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                MediaFormat newFormat = mediaCodec.getOutputFormat();
                Logger.info(tag, logPrefix + "INFO_OUTPUT_FORMAT_CHANGED: " + newFormat);
                onFormatChanged(newFormat);
            }
            else if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            {
                // The cached array must follow the codec's buffer changes because outputs are
                // indexed into it.
                outputBuffers = codec.getOutputBuffers();
            }
            else if (status >= 0)
            {
                if (!released && outputBuffers != null)
                {
                    // If there's something to deliver

                    final ByteBuffer buffer;
                    buffer = outputBuffers[status];

                    stats.countOutput();

                    outputCount++;

                    onOutputFrame(buffer, info);
                }

                // The buffer is released even after release(). For video, the true flag renders it
                // to the configured surface.
                codec.releaseOutputBuffer(status, isVideo());

                if (!firstFrameReported && AcsCore.isRenderTrack(trackId))
                {
                    if (renderListener != null)
                    {
                        firstFrameReported = true;
                        renderListener.onRenderStateChanged(true);
                    }
                }
            }
        }

        // The drain loop ends once the decoder is stopped or released. onSurfaceLost in the audio
        // subclass restarts it.
        if (!stopped && !released)
        {
            sendMessage(104);
        }
    }

    protected final void attachOutputPerf(FrameSample frame)
    {
        // Takes the oldest pending input perf for this output and closes it with event 6. If the
        // queue is empty, the frame keeps its previous perf.
        AcsPerf perf = perfQueue.poll();
        if (perf != null)
        {
            com.cylara.acsdk.adapter.AcsAdapter.getInstance().finishPerfEvent(trackId, perf, 6);

            frame.perf.copyFrom(perf);

            com.cylara.acsdk.media.PerfPool.recycle(perf);
        }
    }

    protected void onOutputFrame(
            ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo)
    {
    	attachOutputPerf(outputFrame);

        if (outputBuffer != null)
        {
            // Limits the view to the decoded bytes: position = offset, limit = offset + size.
            // Example: offset 0, size 4096 gives a 4096-byte frame.
            outputBuffer.position(bufferInfo.offset)
                    .limit(bufferInfo.offset + bufferInfo.size);

            final FrameSample currentFrame = outputFrame;
            currentFrame.data = outputBuffer;

            output.accept(currentFrame);

            // Callers increment outputCount before this call, so a count of 1 means the first
            // frame since createCodec.
            if (outputCount == 1L)
            {
                if (AcsCore.isRenderTrack(trackId))
                {
                    com.cylara.acsdk.adapter.AcsAdapter.getInstance().notifyFirstFrame();
                }
            }
        }
    }

    /**
     * Handles a change of the output format
     */
    protected void onFormatChanged(MediaFormat sinkFormat)
    {
    	final FrameSample currentFrame = outputFrame;
        // The shared outputFrame is tagged with the track and filled with the new format, so later
        // frames carry it.
        currentFrame.trackId = trackId;

        if (trackId == 1)
        {
            BaseDecoder.readAudioFormat(sinkFormat, currentFrame);
        }
        else if (trackId == 2)
        {
            BaseDecoder.readVideoFormat(sinkFormat, currentFrame);

            // force decoder to use SCALING_MODE_SCALE_TO_FIT.
            mediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        }

        output.onEvent("onOutputFormatChanged", sinkFormat);
    }

    /**
     * Configures MediaCodec without a surface
     */
    protected final boolean configureCodec(MediaInfo acceptedFormat, Bundle aconfig)
    {
        // In async mode the callback is installed before configure, as MediaCodec requires for
        // asynchronous operation.
        if (!syncMode)
        {
            BaseDecoder.setMediaCodecCallback(tag, mediaCodec, createCallback());
        }

        return CodecStarter.configure(mediaCodec, acceptedFormat, aconfig);
    }

    /**
     * Configures MediaCodec with the linked surface
     */
    protected final boolean configureSurfaceCodec(
            Surface inputSurface,
            MediaInfo acceptedFormat, Bundle aconfig)
    {
        if (!syncMode)
        {
            BaseDecoder.setMediaCodecCallback(tag, mediaCodec, createCallback());
        }

        return CodecStarter.configureWithSurface(mediaCodec, inputSurface, acceptedFormat, aconfig);
    }

    protected final boolean configureSurface(Surface surface, Bundle aconfig)
    {
        // The source format is built from the same Bundle that is passed through as the config.
        return configureSurfaceCodec(surface, new MediaInfo().fromBundle(trackId, aconfig), aconfig);
    }
}
