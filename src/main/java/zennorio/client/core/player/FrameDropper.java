/*
 * Decides, for each media sample, whether it is sent or dropped based on how late it is. The
 * thresholds come from AcsConfigEx's performance settings. shouldKeep routes audio and video
 * samples by track id to separate rules, and a true result keeps the sample.
 */
package zennorio.client.core.player;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;

public final class FrameDropper {

    private static class DropState {
        private long intervalMs = 33L;
        private long lastAudioDrop = 0L;
        private long lastVideoDrop = 0L;
        private int dropCount = 0;
    }

    public FrameDropper() {
        perfConfig = AcsConfigEx.getPerformance();
        // Reads the current profile at construction. With 30 fps the interval becomes 1000 / 30 =
        // 33 ms; an fps of 0 or less keeps the default of 33.
        mediaInfo = AcsAdapter.getInstance().readProfile(2);

        dropState = new DropState();
        if (mediaInfo.fps > 0) {
            dropState.intervalMs = 1000 / mediaInfo.fps;
        }
    }


    private AcsConfigEx.AcsCfgPerformance perfConfig = null;
    private MediaInfo mediaInfo = null;
    private DropState dropState;
    private long lastDropTime = 0L;

    /**
     * Samples whose perf.streamType is 2 are always kept. Other video samples are dropped only
     * once the delay exceeds vDirectDropThreshold.
     */
    private boolean shouldKeepVideo(FrameSample sample, int delayMs) {
        if (sample.perf.streamType == 2) {
            return true;
        }
        if (delayMs > perfConfig.vDirectDropThreshold) {
            return false; // 直接丢弃
        } else {
            return true;
        }
    }

    /**
     * Past the direct threshold every frame is dropped and the drop time is recorded. Between the
     * periodic and direct thresholds, at most one frame per aPeriodicDropInterval is dropped. With
     * an interval of 1000 ms, a late frame 400 ms after the last drop is kept and one 1200 ms
     * after it is dropped.
     */
    private boolean shouldKeepAudio(FrameSample sample, int delayMs) {
        if (delayMs > perfConfig.aDirectDropThreshold) {
            lastDropTime = System.currentTimeMillis();
            return false; // 直接丢弃,不发送
        } else if (delayMs > perfConfig.aPeriodicDropThreshold) {
            long now = System.currentTimeMillis();
            long delta = now - lastDropTime;
            if (delta > perfConfig.aPeriodicDropInterval) {
                lastDropTime = now;
                return false;
            }
        }
        return true;
    }

    // Returns false when the frame is to be dropped.
    public boolean shouldKeep(FrameSample sample, int delayMs) {
        // Track 1 uses the audio rules, track 2 the video rules, and a sample on any other track
        // is always kept.
        if (sample.trackId == 1) {
            return shouldKeepAudio(sample, delayMs);
        } else if (sample.trackId == 2) {
            return shouldKeepVideo(sample, delayMs);
        } else {
            return true;// other
        }
    }
}
