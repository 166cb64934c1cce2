/*
 * Touches on the player screen's free space: a touch while the floating menu is expanded collapses
 * it. The touch is never consumed, so it still reaches the stream below.
 */
package com.zallevan.client.player;

import android.view.MotionEvent;
import android.view.View;

class SpaceTouchListener implements View.OnTouchListener {
    private final AcsPlayerActivity activity;

    SpaceTouchListener(AcsPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && activity.menuControlLayout != null
                && activity.menuControlLayout.isMenuExpanded()) {
            activity.menuControlLayout.performRootClick();
        }
        return false;
    }
}
