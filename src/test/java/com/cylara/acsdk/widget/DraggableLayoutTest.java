/*
 * Checks DraggableLayout's drag handling under Robolectric by feeding down, move and up events
 * straight into onInterceptTouchEvent on a 100 by 100 child laid out at the top left of a 1000 by
 * 800 parent. The margins of the child's FrameLayout.LayoutParams show where the drag put it.
 */
package com.cylara.acsdk.widget;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A drag moves the layout inside its parent and the release snaps it to the nearer side. */
@RunWith(RobolectricTestRunner.class)
public class DraggableLayoutTest {

    /**
     * Down time and event time are both the current uptime, which follows the looper clock, so
     * events built after an idleFor carry later times.
     */
    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void dragMovesAndSnapsToTheEdge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        DraggableLayout layout = new DraggableLayout(activity);
        parent.addView(layout, new FrameLayout.LayoutParams(100, 100));
        parent.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Measuring and laying out the parent first gives it the 1000 pixel width that the snap on
        // release is measured against.
        parent.layout(0, 0, 1000, 800);

        layout.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
        // Advancing the main looper 150 ms puts the move event 150 ms after the down in uptime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        layout.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 650, 250));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
        // The pointer went from (50, 50) to (650, 250), a shift of (600, 200) added to starting
        // margins of 0.
        assertEquals(600, params.leftMargin);
        assertEquals(200, params.topMargin);

        assertTrue(layout.onInterceptTouchEvent(event(MotionEvent.ACTION_UP, 650, 250)));
        // With left margin 600 and width 100 the child's centre is at 650, past the parent's
        // middle at 500, so it snaps right to 1000 minus 100, giving 900.
        assertEquals(900, ((FrameLayout.LayoutParams) layout.getLayoutParams()).leftMargin);
    }
}
