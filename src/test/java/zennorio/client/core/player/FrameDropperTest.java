/*
 * Checks FrameDropper.shouldKeep against the perf thresholds that setUp writes into the
 * ShadowAcsConfig map, which ShadowAcsConfigEx reads as "perf/<field>". One test follows an audio
 * track through its direct and periodic drops over time. The other checks the threshold for track
 * 2 and the samples that are kept whatever their delay.
 */
package zennorio.client.core.player;

import static org.junit.Assert.assertEquals;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.utils.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import acsdk.ShadowAcsConfig;

/** The keep (true) or drop (false) rule AudioTrackPlayer applies to each sample, by its delay. */
@RunWith(RobolectricTestRunner.class)
public class FrameDropperTest {

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        AcsAdapter.setFeature(0);
        // These values replace ShadowAcsConfigEx's defaults (10, 5, 1000, 10). The 100 ms
        // interval, instead of 1000, lets the test pass it with a 150 ms sleep.
        ShadowAcsConfig.values.put("perf/aDirectDropThreshold", 20);
        ShadowAcsConfig.values.put("perf/aPeriodicDropThreshold", 5);
        ShadowAcsConfig.values.put("perf/aPeriodicDropInterval", 100);
        ShadowAcsConfig.values.put("perf/vDirectDropThreshold", 10);
    }

    static FrameSample sample(int trackId) {
        FrameSample s = new FrameSample();
        s.trackId = trackId;
        return s;
    }

    @Test
    public void lateAudioIsDroppedAtOnceOrOncePerInterval() throws Exception {
        FrameDropper dropper = new FrameDropper();
        FrameSample audio = sample(1);
        // A delay of 5 is not above aPeriodicDropThreshold of 5, so the sample is kept.
        assertEquals(true, dropper.shouldKeep(audio, 5));
        assertEquals(false, dropper.shouldKeep(audio, 21));   // past the direct threshold
        assertEquals(true, dropper.shouldKeep(audio, 10));    // late, but dropped within the interval
        // Sleeping past the 100 ms interval lets the next delay of 10, which is above 5 but not
        // above 20, be dropped once. The sample right after it falls inside the new interval and
        // is kept.
        Thread.sleep(150);
        assertEquals(false, dropper.shouldKeep(audio, 10));
        assertEquals(true, dropper.shouldKeep(audio, 10));
    }

    @Test
    public void videoIsDroppedPastItsThresholdAndOtherTracksAreKept() {
        FrameDropper dropper = new FrameDropper();
        // Track 2 is held to vDirectDropThreshold of 10: a delay of 10 is kept and 11 is dropped.
        assertEquals(true, dropper.shouldKeep(sample(2), 10));
        assertEquals(false, dropper.shouldKeep(sample(2), 11));
        FrameSample streamType2 = sample(2);
        streamType2.perf.streamType = 2;
        assertEquals(true, dropper.shouldKeep(streamType2, 11));   // always kept
        // A track other than 1 or 2, here 3, is kept even at a delay of 1000.
        assertEquals(true, dropper.shouldKeep(sample(3), 1000));
    }
}
