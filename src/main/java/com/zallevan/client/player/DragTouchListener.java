/*
 * Touch listener that lets a view be dragged. A touch that moves past the system touch slop is a
 * drag: each step reports the view's new position to onDragMove, which moves the view there when
 * the listener was built with move set, and the release reports onDragEnd. A touch that stays
 * within the slop is a tap and clicks enableTapView, or the touched view when that is null.
 */
package com.zallevan.client.player;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class DragTouchListener implements View.OnTouchListener {
    private final boolean move;
    private final View enableTapView;
    private float downRawX;
    private float downRawY;
    private float startX;
    private float startY;
    private boolean dragging;

    public DragTouchListener(boolean move, View enableTapView) {
        this.move = move;
        this.enableTapView = enableTapView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = v.getX();
                startY = v.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                if (!dragging && dx * dx + dy * dy < slop * slop) {
                    return true;
                }
                dragging = true;
                onDragMove(v, startX + dx, startY + dy);
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    onDragEnd(v);
                } else {
                    (enableTapView != null ? enableTapView : v).performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    onDragEnd(v);
                }
                return true;
            default:
                return false;
        }
    }

    protected void onDragMove(View view, float x, float y) {
        if (move) {
            view.setX(x);
            view.setY(y);
        }
    }

    protected void onDragEnd(View view) {
    }
}
