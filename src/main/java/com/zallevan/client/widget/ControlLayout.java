/*
 * A floating control button that can be dragged once dragEnabled is set (ControlTouchListener).
 * While it is dragged, a menu view follows it; initMenuView makes that view on the first drag, and
 * onDragFinished snaps the button back to the nearer side edge and lets the menu go.
 */
package com.zallevan.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sq.sdk.zennorio.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class ControlLayout extends FrameLayout {
    final AtomicBoolean dragEnabled = new AtomicBoolean(false);
    View menuView;
    int menuViewHeight;

    public ControlLayout(Context context) {
        this(context, null);
    }

    public ControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new ControlTouchListener(this, true, this));
    }

    final void initMenuView() {
        ImageView menu = new ImageView(getContext());
        menu.setImageResource(R.drawable.float_menu_control);
        menuViewHeight = menu.getDrawable().getIntrinsicHeight();
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        menuView = menu;
    }

    final void onDragFinished() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            boolean left = getX() + getWidth() / 2f < parent.getWidth() / 2f;
            setX(left ? 0 : parent.getWidth() - getWidth());
            if (menuView != null) {
                parent.removeView(menuView);
            }
        }
        menuView = null;
    }
}
