/*
 * Each test builds its own FilterManager from a feature id and drives one data type, 1 for audio
 * and 2 for video. It then checks either the node chain from describeChain or what reaches the
 * Robolectric shadows of AudioTrack, AudioRecord and Camera. Samples come from
 * MediaTestUtil.sample, and effects that arrive later are awaited with waitFor. The feature
 * getters and setters are static, so setAudioPlayFeature and setCameraRecordFeature change what
 * every later FilterManager gets.
 */
package com.cylara.acsdk.media;

import android.hardware.Camera;
import android.os.Bundle;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.utils.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import zennorio.client.core.player.PlayerListener;

import static com.cylara.acsdk.media.MediaTestUtil.logging;
import static com.cylara.acsdk.media.MediaTestUtil.sample;
import static com.cylara.acsdk.media.MediaTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The playback and capture pipes as PlayerDaemon drives them: the feature ids choose the nodes,
 * samples offered to the video chain are decoded by MediaCodec and reported as rendered, those
 * offered to the audio chain are decoded and written to the AudioTrack, the microphone records
 * between startAll and releaseAll, and the camera opens on startAll.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterManagerTest {
    /**
     * A thread-safe list, because waitFor polls it from the test thread while the listener is
     * called as the chain produces output.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void selectTheEngine() {
        AppContext.init(RuntimeEnvironment.getApplication());
        // The pipes go through the adapter, so feature 0 selects the default engine adapter, as in
        // EngineTest.
        AcsAdapter.setFeature(0);
    }

    @Test
    public void featuresChooseTheChainsHeadFirst() {
        FilterManager pipe = new FilterManager();
        pipe.setupPipeline(FilterManager.getAudioPlayFeature());
        pipe.setupPipeline(FilterManager.getVideoPlayFeature());
        // Chains are printed head first, with -> before each node; with the default features,
        // audio decodes in MCAudioDecoder and plays on an AudioTrack.
        assertEquals("->MCAudioDecoder->AudioTrackPlayer", pipe.describeChain(1));
        assertEquals("->SurfaceViewPlayer->SurfaceViewInput", pipe.describeChain(2));

        // A static setting: from here on getAudioPlayFeature returns 105 for every new
        // FilterManager, and 105 builds a JniDecoder chain.
        FilterManager.setAudioPlayFeature(105);
        FilterManager other = new FilterManager();
        other.setupPipeline(FilterManager.getAudioPlayFeature());
        // 102 is passed directly and gives the TextureView pair in place of the SurfaceView one.
        other.setupPipeline(102);
        assertEquals("->JniDecoder->AudioTrackPlayer", other.describeChain(1));
        assertEquals("->TextureViewPlayer->TextureViewInput", other.describeChain(2));

        // The camera's record feature 203 builds on the video chain, where bindCameraView goes.
        FilterManager.setCameraRecordFeature(203);
        FilterManager camera = new FilterManager();
        camera.setupPipeline(FilterManager.getCameraRecordFeature());
        assertEquals("->CameraHandler->CaptureSource", camera.describeChain(2));
        // Only the audio chains are released; startAll was never called on any chain in this test.
        pipe.releaseAll(1);
        other.releaseAll(1);
    }

    @Test
    public void videoSamplesAreDecodedAndRendered() throws Exception {
        FilterManager pipe = new FilterManager();
        pipe.setupPipeline(101);
        // The logging listener records each call as its name with the arguments in brackets, the
        // form the render-state checks below match.
        pipe.setPlayCallback(2, logging(PlayerListener.class, events));
        Bundle profile = new Bundle();
        profile.putInt("codec", 31);
        profile.putInt("width", 320);
        profile.putInt("height", 240);
        // The stream profile, codec 31 at 320x240, goes in before any sample is offered.
        pipe.deliverBundle(2, profile);

        // A delta frame cannot go first: the decoder needs the config or a key frame.
        assertFalse(pipe.offer(2, sample(2, 0, 100)));
        // After the sample of kind 3, a kind 1 sample and then the kind 0 refused above are
        // accepted, and the output is awaited as a change of the render state to true.
        assertTrue(pipe.offer(2, sample(2, 3, 20)));
        assertTrue(pipe.offer(2, sample(2, 1, 100)));
        assertTrue(pipe.offer(2, sample(2, 0, 100)));
        waitFor(() -> events.contains("onRenderStateChanged[true]"));

        pipe.notifyBuffering(2);
        // notifyBuffering reports at once, so its false is already the last event when the call
        // returns.
        assertEquals("onRenderStateChanged[false]", events.get(events.size() - 1));
        // A paused chain takes no samples until it is resumed.
        pipe.pauseAll(2);
        assertFalse(pipe.offer(2, sample(2, 0, 100)));
        // Clearing the flag resumes the chain, as the accepted offer shows.
        pipe.setFlag(2, false);
        assertTrue(pipe.offer(2, sample(2, 0, 100)));
        pipe.releaseAll(2);
        // After release even a kind 1 sample is refused.
        assertFalse(pipe.offer(2, sample(2, 1, 100)));
    }

    @Test
    public void audioNeedsItsConfigFrameFirstAndIsWrittenToTheTrack() throws Exception {
        AtomicInteger written = new AtomicInteger();
        // Counts every byte written to any shadow AudioTrack.
        ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> written.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(track);
        FilterManager pipe = new FilterManager();
        pipe.setupPipeline(100);
        Bundle profile = new Bundle();
        profile.putInt("codec", 61);
        profile.putInt("sampleRate", 8000);
        profile.putInt("channels", 1);
        pipe.deliverBundle(1, profile);
        try {
            // A kind 1 sample is refused until the 2-byte kind 3 sample has gone in.
            assertFalse(pipe.offer(1, sample(1, 1, 100)));
            assertTrue(pipe.offer(1, sample(1, 3, 2)));
            // The player drops the first second of audio: 8000 mono frames are 16000 bytes.
            for (int i = 0; i < 40; i++) {
                // The loop offers 40 × 500 = 20000 bytes, beyond the 16000-byte second that the
                // comment above counts as dropped.
                assertTrue(pipe.offer(1, sample(1, 0, 500)));
            }
            waitFor(() -> written.get() > 0);
        } finally {
            // Released in finally so that a failed check leaves neither a playing chain nor the
            // static track listener behind for later tests.
            pipe.releaseAll(1);
            ShadowAudioTrack.removeAudioDataListener(track);
        }
    }

    @Test
    public void microphoneRecordsBetweenStartAndRelease() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        // Each read is counted and returns the full size asked for, so the recording loop never
        // waits for data.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                return size;
            }
        });
        FilterManager recordPipe = new FilterManager();
        recordPipe.setupPipeline(FilterManager.getAudioRecordFeature());
        // The audio record feature builds a capture chain in which AudioRecordHandler feeds
        // CaptureSource.
        assertEquals("->AudioRecordHandler->CaptureSource", recordPipe.describeChain(1));
        Bundle config = new Bundle();
        config.putString("mime", BaseDecoder.getMime(61));
        config.putInt("sampleRate", 8000);
        recordPipe.deliverBundle(1, config);
        // Capture begins only here; more than three reads show that the loop is running.
        recordPipe.startAll(1);
        waitFor(() -> reads.get() > 3);

        recordPipe.releaseAll(1);
        recordPipe.clearHandlers(1);
        // The first pause lets a read already under way finish; the count taken after it must not
        // grow over the second pause, which shows that the loop stopped.
        Thread.sleep(100);
        int stopped = reads.get();
        Thread.sleep(100);
        assertEquals(stopped, reads.get());
        // Puts the shadow's default source back for other tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void cameraOpensWhenTheCaptureStarts() throws Exception {
        // Registers camera id 1 with the shadow so that opening that id can succeed.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        FilterManager recordPipe = new FilterManager();
        recordPipe.setupPipeline(FilterManager.getCameraRecordFeature());
        // Here a UiHandler sits at the end of the chain.
        assertEquals("->RecordHandler->CaptureSource->UiHandler", recordPipe.describeChain(2));
        Bundle config = new Bundle();
        config.putString("mime", BaseDecoder.getMime(31));
        // cameraId in the config chooses which camera is opened.
        config.putInt("cameraId", 1);
        recordPipe.deliverBundle(2, config);
        recordPipe.startAll(2);
        // The open may happen on another thread, so the test waits until the shadow reports id 1.
        waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1);
        recordPipe.releaseAll(2);
    }
}
