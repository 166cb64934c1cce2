package com.cylara.acsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DraggableLayout extends FrameLayout {
    private boolean dragging = false;
    private long pressTime = 0;
    private int lastX = 0, lastY = 0, maxX = 0, maxY = 0;

    public DraggableLayout(Context context) {
        super(context);
    }

    private void updateBounds() {
        ViewGroup parent = (ViewGroup) getParent();

        maxX = parent.getWidth()-getWidth();
        maxY = parent.getHeight()-getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: handleDown(ev); break;
            case MotionEvent.ACTION_MOVE: handleMove(ev); break;
            case MotionEvent.ACTION_UP: result = snapToEdge(ev); break;
        }

        return !result ? super.onInterceptTouchEvent(ev) : result;
    }

    private void moveBy(int offsetX, int offsetY) {
        MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();

        params.leftMargin += offsetX;
        params.topMargin += offsetY;

        params.leftMargin = Math.max(params.leftMargin, 0);
        params.topMargin = Math.max(params.topMargin, 0);
        params.leftMargin = Math.min(params.leftMargin, maxX);
        params.topMargin = Math.min(params.topMargin, maxY);

        setLayoutParams(params);
        invalidate();
    }

    private boolean snapToEdge(MotionEvent ev) {
        if (dragging) {
            MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
            params.leftMargin = params.leftMargin<=(maxX>>1) ? 0 : maxX;

            setLayoutParams(params);
            invalidate();
        }

        return dragging;
    }

    private void handleMove(MotionEvent ev) {
        final int x = (int) ev.getRawX();
        final int y = (int) ev.getRawY();

        if (!dragging && System.currentTimeMillis()-pressTime>100 && (Math.abs(x-lastX)>5 || Math.abs(y-lastY)>5)) {
            dragging = true;
            updateBounds();
        }

        if (dragging) {
            moveBy(x-lastX, y-lastY);
            lastX = x;
            lastY = y;
        }
    }

    private void handleDown(MotionEvent ev) {
        lastX = (int) ev.getRawX();
        lastY = (int) ev.getRawY();
        dragging = false;
        pressTime = System.currentTimeMillis();
    }

    public DraggableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
