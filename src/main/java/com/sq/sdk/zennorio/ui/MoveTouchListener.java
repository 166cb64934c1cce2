/*
 * Drags the touched view with the finger. A touch that moves less than the touch slop is left to
 * the view's click handling; after a drag, reLayout is called once with the view.
 */
package com.sq.sdk.zennorio.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class MoveTouchListener implements View.OnTouchListener {
    /** Keeps the view inside its parent while dragging. */
    private final boolean mKeepInParent;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mMoved;

    public MoveTouchListener(boolean keepInParent) {
        this.mKeepInParent = keepInParent;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getRawX();
                mDownY = mLastY = event.getRawY();
                mMoved = false;
                return false;
            case MotionEvent.ACTION_MOVE: {
                float x = event.getRawX();
                float y = event.getRawY();
                int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                if (!mMoved && Math.hypot(x - mDownX, y - mDownY) < slop) {
                    return false;
                }
                mMoved = true;
                onMove(view, x - mLastX, y - mLastY);
                mLastX = x;
                mLastY = y;
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mMoved) {
                    mMoved = false;
                    view.setPressed(false);
                    reLayout(view);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Moves the view by dx, dy pixels.
     */
    protected void onMove(View v, float dx, float dy) {
        float x = v.getX() + dx;
        float y = v.getY() + dy;
        if (mKeepInParent && v.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v.getParent();
            x = Math.max(0, Math.min(x, parent.getWidth() - v.getWidth()));
            y = Math.max(0, Math.min(y, parent.getHeight() - v.getHeight()));
        }
        v.setX(x);
        v.setY(y);
    }

    /**
     * Called when a drag ends.
     */
    protected void reLayout(View v) {
    }
}
