package com.cylara.acsdk.widget;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.sq.sdk.zennorio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import acsdk.RtmpSourceStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** RtmpPlayerLayout pulls a stream from an RTMP source and reports connect, playing and close. */
@RunWith(RobolectricTestRunner.class)
public class RtmpPlayerLayoutTest {
    private final List<String> states = new CopyOnWriteArrayList<>();

    private void waitFor(String state) throws InterruptedException {
        for (int i = 0; i < 500 && !states.contains(state); i++) {
            // Advances the clock too, for the player's delayed read messages.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(true, states.contains(state));
    }

    /** Its surface (re)created, the layout pulls the source's AVC sequence header and key frame and plays. */
    private void playsFrom(RtmpPlayerLayout layout, RtmpSourceStandIn source) throws Exception {
        SurfaceView view = layout.findViewById(R.id.videoView);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        // AVC sequence header (one SPS, one PPS), then a key frame NAL unit.
        source.send(9, 0, new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte) 0xff, (byte) 0xe1,
                0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, (byte) 0xce});
        source.send(9, 40, new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, (byte) 0x88, 0x40});
        waitFor("connected");
        waitFor("playing");
    }

    /** A second stream plays on the same layout after the first, on a surface created again. */
    @Test
    public void pullsAndReportsTheStream() throws Exception {
        AcsAdapter.setFeature(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RtmpPlayerLayout layout = new RtmpPlayerLayout(activity) {
            @Override
            protected void onConnected() {
                states.add("connected");
            }

            @Override
            protected void onPlaying() {
                states.add("playing");
            }

            @Override
            protected void onClosed() {
                states.add("closed");
            }
        };
        try (RtmpSourceStandIn source = new RtmpSourceStandIn()) {
            layout.play(source.url("live/test"), true);
            playsFrom(layout, source);
        }
        waitFor("closed");
        states.clear();
        try (RtmpSourceStandIn second = new RtmpSourceStandIn()) {
            layout.play(second.url("live/second"), true);
            playsFrom(layout, second);
        }
        layout.stop();
    }
}
