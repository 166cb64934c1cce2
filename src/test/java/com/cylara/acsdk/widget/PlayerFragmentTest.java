/*
 * Runs PlayerFragment inside a plain Robolectric activity and checks its view choice, its loading
 * bar, input forwarding and its work with a bound PlayerDaemon. Each test first initializes
 * AppContext and sets the adapter feature to 0, then attaches the fragment with commitNow so its
 * view exists at once. The daemon tests launch a session whose PlayerListener and RecordListener
 * are logging proxies writing into the shared events list, and poll that list for the calls they
 * expect. One test plays samples to a rendered view, one checks the pause and idle timeout in the
 * background, and one checks aspect-fit sizing against a profile put in a static config map.
 */
package com.cylara.acsdk.widget;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.utils.AppContext;
import com.cylara.acsdk.core.AcsInput;
import com.sq.sdk.zennorio.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.cylara.acsdk.media.MediaTestUtil;

import ixdevia.player.SdkContext;
import zennorio.client.core.player.PlayerDaemon;
import zennorio.client.core.player.PlayerListener;
import zennorio.client.core.player.RecordListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PlayerFragment inside a host activity: the render mode picks the video view, the loading bar
 * shows while no frame arrives, and keys and touches the session sends back reach the video view.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {

    @Test
    public void fragmentShowsTheStreamViewAndForwardsInput() {
        AppContext.init(RuntimeEnvironment.getApplication());
        AcsAdapter.setFeature(0);
        // The fragment's static settings are applied before the fragment is created.
        PlayerFragment.initialize(false, true, true, false, true);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerFragment fragment = new PlayerFragment();
        // commitNow runs the transaction synchronously, so getView below is already set.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();

        // Feature 101 (the default) plays on the SurfaceView.
        assertEquals(View.VISIBLE, root.findViewById(R.id.surfaceView).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.textureView).getVisibility());

        // No frame yet: the loading bar comes up after a second.
        fragment.handler.sendMessage(Message.obtain(null, 1203, 0, 0));
        // One second of looper time runs the delayed work that the message schedules.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_progbar).getVisibility());

        List<Integer> keys = new ArrayList<>();
        // The test's listener returns true from keys.add, so the key counts as handled and only
        // what actually reached the surface view is recorded.
        root.findViewById(R.id.surfaceView).setOnKeyListener((v, code, event) -> keys.add(code));
        AcsInput.KeySample sample = new AcsInput.KeySample();
        sample.action = KeyEvent.ACTION_DOWN;
        sample.keyCode = KeyEvent.KEYCODE_BACK;
        // The idle that follows is needed because the check only sees the key once work posted to
        // the main looper has run.
        new PlayerCtrlCallback(fragment).onKey(sample);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(KeyEvent.KEYCODE_BACK), keys);

        List<Float> touches = new ArrayList<>();
        root.findViewById(R.id.surfaceView).setOnTouchListener((v, event) -> touches.add(event.getX()));
        AcsInput.TouchSample touch = new AcsInput.TouchSample();
        touch.action = MotionEvent.ACTION_DOWN;
        touch.pointerCount = 1;
        // Only pointer 0 is filled in; with pointerCount 1 the event that reaches the view has x
        // 12.
        touch.xs[0] = 12f;
        new PlayerCtrlCallback(fragment).onTouch(touch);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(12f), touches);
    }

    /**
     * A thread-safe list, since the test thread reads it while polling and the daemon's listener
     * calls may come from other threads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** A player daemon whose session plays on the engine's stand-in. */
    private PlayerDaemon playing() throws InterruptedException {
        // Both listeners log into the same events list, so the render, error and terminate calls
        // can all be searched in one place.
        PlayerDaemon daemon = new PlayerDaemon();
        daemon.setPlayerListener(MediaTestUtil.logging(PlayerListener.class, events), MediaTestUtil.logging(RecordListener.class, events));
        android.os.Bundle session = new android.os.Bundle();
        session.putString("address", "127.0.0.1");
        session.putInt("aport", 9000);
        session.putString("accessToken", "t1");
        // launch returns before playback starts, so the helper polls isPlaying before handing the
        // daemon back.
        daemon.launch(session);
        MediaTestUtil.waitFor(daemon::isPlaying);
        return daemon;
    }

    /** The stream's samples, handed to the player as the engine does, are decoded and rendered on the fragment's view. */
    @Test
    public void streamPlaysOnTheBoundFragmentsView() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        AcsAdapter.setFeature(0);
        PlayerDaemon daemon = playing();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerFragment fragment = new PlayerFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Binding is finished only once the renderer has registered itself as a callback on the
        // view's fake holder, which the wait below checks.
        fragment.bindPlayer(daemon);
        android.view.SurfaceView view = fragment.getView().findViewById(R.id.surfaceView);
        MediaTestUtil.waitFor(() -> shadowOf(view).getFakeSurfaceHolder().getCallbacks().stream()
                .anyMatch(c -> c instanceof com.cylara.acsdk.media.render.SurfaceViewPlayer));

        com.cylara.acsdk.core.MediaInfo profile = new com.cylara.acsdk.core.MediaInfo();
        profile.codec = 31;
        profile.width = 320;
        profile.height = 240;
        // Track 2 gets a 320 by 240 profile before any of its samples arrive.
        daemon.onMediaInfo(2, profile);
        daemon.onProcess(2, MediaTestUtil.sample(2, 3, 20));
        // A 20 byte sample of subtype 3 comes first, then a 100 byte sample of subtype 1; sample()
        // marks their first bytes 4 and 2.
        daemon.onProcess(2, MediaTestUtil.sample(2, 1, 100));
        MediaTestUtil.waitFor(() -> events.contains("onRenderStateChanged[true]"));
        // Closing and waiting for onTerminated ends the session's threads before the test returns.
        daemon.closeAndTerminate();
        MediaTestUtil.waitFor(() -> events.contains("onTerminated"));
    }

    /** In the background the bound player pauses after a second, and the session ends at the idle timeout. */
    @Test
    public void boundPlayerPausesInTheBackgroundAndEndsAtTheTimeout() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        AcsAdapter.setFeature(0);
        // commit writes synchronously, so the 3000 ms timeout is stored before the session starts.
        SdkContext.getPrefs().edit().putInt("appIdleTimeout", 3000).commit();
        PlayerDaemon daemon = playing();

        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        PlayerFragment fragment = new PlayerFragment();
        host.get().getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.bindPlayer(daemon);
        // Pausing the host sends the fragment to the background.
        host.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        // At 999 ms the player must still run; one more millisecond triggers the pause, pinning
        // the delay at exactly 1000 ms.
        assertFalse(daemon.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // The pause itself may finish off the main thread, hence the poll rather than a direct
        // assert.
        MediaTestUtil.waitFor(daemon::isPaused);

        // Two more seconds bring the time since the pause to 3000 ms, the stored idle timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String timeout = RuntimeEnvironment.getApplication().getString(R.string.background_timeout);
        MediaTestUtil.waitFor(() -> events.contains("onTerminated"));
        // The logging proxy renders the call as "onError[7000, text]", and the list is the failure
        // message so the actual calls show.
        assertTrue(events.toString(), events.contains("onError[7000, " + timeout + "]"));
    }

    /** Without stretch the video keeps the stream's aspect ratio inside its container. */
    @Test
    public void unstretchedVideoKeepsTheStreamsAspect() {
        AppContext.init(RuntimeEnvironment.getApplication());
        AcsAdapter.setFeature(0);
        PlayerFragment.initialize(false, true, false, false, true);
        com.cylara.acsdk.core.MediaInfo profile = new com.cylara.acsdk.core.MediaInfo();
        profile.width = 720;
        profile.height = 1280;
        // The fragment reads this profile when it sizes its video view.
        acsdk.ShadowAcsConfig.values.put("profile/2", profile);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerFragment fragment = new PlayerFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1600);
        android.view.ViewGroup.LayoutParams video = root.findViewById(R.id.surfaceView).getLayoutParams();
        // The static entry is removed before the asserts, so a failing assert cannot leave it for
        // later tests.
        acsdk.ShadowAcsConfig.values.remove("profile/2");
        // A 720 by 1280 stream in 1080 by 1600: width allows a scale of 1.5, height only 1.25; the
        // smaller gives 720 times 1.25 = 900 by 1600.
        assertEquals(900, video.width);
        assertEquals(1600, video.height);
    }
}
