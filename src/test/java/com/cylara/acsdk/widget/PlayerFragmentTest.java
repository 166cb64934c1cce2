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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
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
        PlayerFragment.initialize(false, true, true, false, true);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerFragment fragment = new PlayerFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();

        // Feature 101 (the default) plays on the SurfaceView.
        assertEquals(View.VISIBLE, root.findViewById(R.id.surfaceView).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.textureView).getVisibility());

        // No frame yet: the loading bar comes up after a second.
        fragment.handler.sendMessage(Message.obtain(null, 1203, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_progbar).getVisibility());

        List<Integer> keys = new ArrayList<>();
        root.findViewById(R.id.surfaceView).setOnKeyListener((v, code, event) -> keys.add(code));
        AcsInput.KeySample sample = new AcsInput.KeySample();
        sample.action = KeyEvent.ACTION_DOWN;
        sample.keyCode = KeyEvent.KEYCODE_BACK;
        new PlayerCtrlCallback(fragment).onKey(sample);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(KeyEvent.KEYCODE_BACK), keys);

        List<Float> touches = new ArrayList<>();
        root.findViewById(R.id.surfaceView).setOnTouchListener((v, event) -> touches.add(event.getX()));
        AcsInput.TouchSample touch = new AcsInput.TouchSample();
        touch.action = MotionEvent.ACTION_DOWN;
        touch.pointerCount = 1;
        touch.xs[0] = 12f;
        new PlayerCtrlCallback(fragment).onTouch(touch);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(12f), touches);
    }
}
