/*
 * The cloud device's navigation bar (home, back, tasks) on the player screen: a row at the bottom
 * in portrait, a column at the right in landscape. Clicks go to the screen through
 * CloudPlayWidgetManager, which sends the keys to the cloud.
 */
package com.sq.sdk.zennorio.widget.nav;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.widget.CloudPlayWidgetManager;

/**
 * Inflates the home, back and tasks buttons into itself and hands each click, with the clicked
 * view, to CloudPlayWidgetManager. It gets orientation changes only while attached to a window. It
 * registers in onAttachedToWindow and leaves in onDetachedFromWindow, so the manager does not keep
 * a detached bar.
 */
public class NavigatorBarWidget extends LinearLayout implements View.OnClickListener,
        CloudPlayWidgetManager.OrientationListener {

    public NavigatorBarWidget(Context context) {
        this(context, null);
    }

    public NavigatorBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.sq_widget_nav_bar, this);
        findViewById(R.id.sq_cloudplay_ctrl_sys_nav_bar_home).setOnClickListener(this);
        findViewById(R.id.sq_cloudplay_ctrl_sys_nav_bar_back).setOnClickListener(this);
        findViewById(R.id.sq_cloudplay_ctrl_sys_nav_bar_tasks).setOnClickListener(this);
    }

    /**
     * -1 toggles; otherwise View.VISIBLE or View.GONE.
     */
    public void toggleHideOrShow(int visibility) {
        if (visibility == -1) {
            // With -1, a VISIBLE bar becomes GONE, and a GONE or INVISIBLE one becomes VISIBLE.
            visibility = getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        }
        setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        CloudPlayWidgetManager.getInstance().performClicked(v);
    }

    @Override
    public void onOrientationChange(int orientation) {
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        // Portrait puts the buttons side by side in a row; any other value, landscape included,
        // stacks them in a column.
        setOrientation(portrait ? HORIZONTAL : VERTICAL);
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Size and gravity change only under a FrameLayout parent; under any other parent only the
        // orientation changes. In landscape the bar becomes WRAP_CONTENT wide, MATCH_PARENT high
        // and gravity END: a full-height strip at the right.
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            flp.width = portrait ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            flp.height = portrait ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
            flp.gravity = portrait ? Gravity.BOTTOM : Gravity.END;
            // Setting the params again asks for a new layout, so the in-place changes take effect.
            setLayoutParams(flp);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The manager ignores a listener it already holds, so attaching again does not double the
        // callbacks.
        CloudPlayWidgetManager.getInstance().addOrientationListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        CloudPlayWidgetManager.getInstance().removeOrientationListener(this);
    }
}
