/*
 * Plays decoded PCM audio through an Android AudioTrack on a media thread. Producers call send,
 * which copies each FrameSample into pooled storage and queues it. The loop in onLoop takes
 * samples from that queue and either writes them to the track or drops them. The track and its
 * scratch buffer are built in onStart from the thread's config and torn down in onStop. Every
 * sample leaves through writeSample, dropSample or the drain in onStop, and each of these returns
 * its buffer and sample to MediaPool.
 */
package com.cylara.acsdk.media.render;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.media.MediaPool;
import com.cylara.acsdk.media.MediaThread;
import com.cylara.utils.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import zennorio.client.core.player.FrameDropper;

public final class AudioTrackPlayer extends MediaThread implements Runnable {
    private AudioTrack audioTrack = null;
    private int frameSize;
    private int sampleRate;
    /**
     * Copy buffer used only below Lollipop. It is sized to the track's minimum buffer, so it caps
     * how many bytes one write can take.
     */
    private byte[] pcmBuffer = null;
    /**
     * When true, samples are still taken from the queue and released, but nothing is written to
     * the track.
     */
    boolean muted = false;
    private final BlockingQueue<FrameSample> frameQueue = new LinkedBlockingQueue<>();
    private final FrameDropper dropper = new FrameDropper();

    public AudioTrackPlayer() {
        super("AudioTrackPlayer", 1, null);

        registerCallbacks();
    }

    private void registerCallbacks() {
        commands.put("setMute", new MuteSetter(this));
    }

    private void writeSample(FrameSample sample) {
        int remain = sample.data.remaining();
        // The mark and the later reset put the buffer's position back after the write has consumed
        // it, so the buffer goes back to the pool whole.
        sample.data.mark();
        if(!stopped && !muted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioTrack.write(sample.data, remain, AudioTrack.WRITE_BLOCKING);
            } else {
                // Example: if the minimum buffer is 3528 bytes and the sample holds 8192, only the
                // first 3528 bytes are played.
                if (remain > pcmBuffer.length) {
                    remain = pcmBuffer.length;
                }

                sample.data.get(pcmBuffer, 0, remain);
                audioTrack.write(pcmBuffer, 0, remain);
            }
        }

        sample.data.reset();
        MediaPool.releaseBuffer(sample.data);
        sample.data = null;
        MediaPool.releaseSample(sample);
    }

    /**
     * Returns the sample and its buffer to the pool without playing them.
     */
    private void dropSample(FrameSample sample) {
        MediaPool.releaseBuffer(sample.data);
        sample.data = null;
        MediaPool.releaseSample(sample);
    }

    private AudioTrack createAudioTrack(Bundle config) {
        int sampleRate = config.getInt("sampleRate");
        int channels = config.getInt("channels");
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding);

        pcmBuffer = new byte[minBufferSize];
        this.sampleRate = sampleRate;
        // Bytes per frame at 16-bit PCM, two bytes per channel: 2 for mono, 4 for stereo. onLoop
        // divides by this to turn a byte count into a sample count.
        this.frameSize = channels << 1;

        Logger.infof(tag, "createAudioTrack sampleRate:%d, channels:%d", sampleRate, channels);

        return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask, encoding, minBufferSize, AudioTrack.MODE_STREAM);
    }

    @Override
    public void onStart() {
        // config is filled by setup in MediaThread, so setup must run before the thread starts.
        audioTrack = createAudioTrack(this.config);
        if (audioTrack != null) {
            audioTrack.play();
        }
    }

    @Override
    public void onStop() {
        if (audioTrack != null) {
            Logger.info(tag, "mAudioTrack.stop()");
            audioTrack.stop();

            Logger.info(tag, "mAudioTrack.release()");
            audioTrack.release();
            audioTrack = null;
        }

        // Samples still queued at stop are released here so their pooled buffers are not lost.
        if (!frameQueue.isEmpty()) {
            int count = 0;
            FrameSample sample;
            while ((sample = frameQueue.poll()) != null) {
                count++;
                if (sample.data != null) {
                    MediaPool.releaseBuffer(sample.data);
                    sample.data = null;
                }
                MediaPool.releaseSample(sample);
            }
            Logger.infof(tag, "there are still %d entries in queue that not presented.", count);
        }

        this.pcmBuffer = null;

    }

    @Override
    protected void onLoop() {
        try {
            // The 100 ms timeout lets the loop come back regularly even when nothing arrives.
            FrameSample sample = frameQueue.poll(100, TimeUnit.MILLISECONDS);

            if (sample != null && audioTrack != null) {
                boolean show = false;
                if (!stopped && !muted) {
                    // A true result from dropper leads to the sample being written and false to it
                    // being dropped. While stopped or muted the result stays false.
                    show = dropper.shouldKeep(sample, frameQueue.size());
                }

                // The first second of audio (sampleRate samples) is counted down and dropped.
                if (sampleRate > 0) {
                    if (sample.samples > 0) {
                        // The sampleRate field serves as the countdown. For example, at 48000 Hz a
                        // 3840-byte stereo sample with no samples count takes off 3840 / 4 = 960.
                        sampleRate -= sample.samples;
                    } else {
                        sampleRate -= sample.data.remaining() / frameSize;
                    }

                    if (sampleRate > 0) {
                        show = false;
                    }
                }
                if (show) {
                    writeSample(sample);
                } else {
                    dropSample(sample);
                }
            }
        } catch (Throwable thrown) {
            // Any throwable leaves the loop unchanged, without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void applyConfig(Bundle args) {
        super.applyConfig(args);
        // Reports to the native side that this track renders through AudioTrack.
        AcsConfigEx.nativeSetRenderType(trackId, "AudioTrack");
    }

    @Override
    public boolean queueInput(Object data) {
        // The caller keeps its own sample and buffer. Only the pooled copy is queued, and the mark
        // and reset leave the caller's buffer position as it was.
        FrameSample sample = (FrameSample)data;
        FrameSample cloned = MediaPool.obtainSample(this.trackId);
        cloned.copyFrom(sample);
        ByteBuffer buf = MediaPool.obtainBuffer(cloned.data.remaining());
        cloned.data.mark();
        buf.put(cloned.data).flip();
        cloned.data.reset();
        cloned.data = buf;
        // The queue has no capacity bound, so offer in practice always succeeds.
        return frameQueue.offer(cloned);
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
