/*
 * Microphone capture of a record chain, encoded by the MediaCodec of its config's "mime" (AAC
 * for the session's audio). Setup (message 100) opens the encoder and the microphone from the
 * config's sampleRate (default 48000) and channels (default 1); start (102) starts both. Each free
 * encoder input is filled with the next 20 ms of 16-bit PCM, read on the node's thread (in sync
 * mode message 111 repeats the read), and the encoded samples go to the node after it, the config
 * frame first. A microphone that cannot be opened is reported to the record callback as stopped.
 */
package com.cylara.acsdk.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Message;

import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.media.ChainNode;
import com.cylara.acsdk.media.ValueListener;
import com.cylara.acsdk.media.codec.MediaCodecPlayer;
import com.cylara.utils.Logger;

import java.nio.ByteBuffer;

import zennorio.client.core.player.RecordListener;

public final class AudioRecordHandler extends MediaCodecPlayer {
    private AudioRecord audioRecord;
    private byte[] pcm;
    RecordListener recordListener;

    public AudioRecordHandler(ChainNode next) {
        super("AudioRecordHandler", 1, next);
        commands.put("setRecordCallback", new ValueListener() {
            @Override
            public void accept(Object value) {
                recordListener = value instanceof RecordListener ? (RecordListener) value : null;
            }
        });
    }

    @Override
    protected boolean handleSetup() {
        int sampleRate = config.getInt("sampleRate", 48000);
        int channels = config.getInt("channels", 1);
        config.putInt("sampleRate", sampleRate);
        config.putInt("channels", channels);
        if (!prepareCodec(config)) {
            return false;
        }
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int frameBytes = sampleRate / 50 * channels * 2;
        int minSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, frameBytes * 2));
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("state " + audioRecord.getState());
            }
        } catch (Exception e) {
            Logger.error(tag, "AudioRecord: " + e);
            closeMicrophone();
            if (recordListener != null) recordListener.onRecordStopped(trackId);
            return false;
        }
        pcm = new byte[frameBytes];
        return super.handleSetup();
    }

    @Override
    protected void handleStart() {
        super.handleStart();
        if (audioRecord != null) {
            audioRecord.startRecording();
            if (syncMode) sendMessage(111);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 111) {
            int read = audioRecord != null && !stopped ? audioRecord.read(pcm, 0, pcm.length) : 0;
            if (read > 0) queueInputBuffer(pcm, read);
            if (!stopped && !inputStopped) sendMessage(111);
            return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    protected void onInputIndex(MediaCodec codec, int index) {
        if (audioRecord != null && !inputStopped) {
            int read = audioRecord.read(pcm, 0, pcm.length);
            encodeInput(index, codec.getInputBuffer(index), pcm, Math.max(read, 0));
        }
    }

    @Override
    protected void encodeInput(int index, ByteBuffer inputBuffer, byte[] frame, int frameSize) {
        inputBuffer.clear();
        inputBuffer.put(frame, 0, frameSize);
        mediaCodec.queueInputBuffer(index, 0, frameSize, Clock.currentMillis() * 1000L, 0);
    }

    @Override
    protected void handleResetCodec() {
    }

    private void closeMicrophone() {
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    @Override
    protected void onRelease() {
        closeMicrophone();
        super.onRelease();
    }
}
