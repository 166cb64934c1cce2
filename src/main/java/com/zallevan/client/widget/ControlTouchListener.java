/*
 * Drag listener for a ControlLayout: it ignores touches unless the layout's dragEnabled flag is
 * set, moves the layout's menu view along with each drag step, and reports the end of a drag to
 * the layout.
 */
package com.zallevan.client.widget;

import android.view.MotionEvent;
import android.view.View;

import com.zallevan.client.player.DragTouchListener;
import com.zallevan.client.utils.Utils;

class ControlTouchListener extends DragTouchListener {
    final ControlLayout layout;

    ControlTouchListener(ControlLayout layout, boolean move, View enableTapView) {
        super(move, enableTapView);
        this.layout = layout;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so other handlers still receive it.
        if(!layout.dragEnabled.get())
            return false;
        return super.onTouch(v, event);
    }

    @Override
    protected void onDragMove(View view, float x, float y) {
        super.onDragMove(view, x, y);
        // The menu view is created on the first drag move.
        if(layout.menuView == null)
            layout.initMenuView();
        // Centres the menu vertically on the layout and places it 20dp right of x; e.g. y 100,
        // layout height 60 and menu height 200 give 100 + 30 - 100 = 30.
        layout.menuView.setY(y + layout.getHeight()/2 - layout.menuViewHeight/2);
        layout.menuView.setX(x + Utils.dpToPx(layout.getContext(),20) );
    }

    @Override
    protected void onDragEnd(View view) {
        layout.onDragFinished();
    }
}
