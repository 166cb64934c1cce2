/*
 * Lets the control bar be dragged up and down its screen edge; a tap clicks the bar itself
 * (RootClickListener). The end of a drag restarts the auto-hide timer.
 */
package com.zallevan.client.widget;

import android.view.View;

import com.zallevan.client.player.DragTouchListener;

class RootTouchListener extends DragTouchListener {
    final HorizontalControlLayout layout;

    RootTouchListener(HorizontalControlLayout layout, boolean move) {
        super(move, layout);
        this.layout = layout;
    }

    @Override
    protected void onDragMove(View view, float x, float y) {
        super.onDragMove(view, view.getX(), y);
    }

    @Override
    protected void onDragEnd(View view) {
        layout.resetHideTimer();
    }
}
