/*
 * Runs the expand animation posted by showMenu: it measures the container width once, then over
 * 500 ms fades the container from 0.2 to full alpha while its width grows from 0 to the measured
 * width.
 */
package com.zallevan.client.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.util.Log;
import android.view.View;

class ShowMenuRunnable implements Runnable {
    final HorizontalControlLayout layout;

    ShowMenuRunnable(HorizontalControlLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        // The width is cached on the first run because after that the layout width is whatever the
        // animations last wrote; a zero reading leaves the value unset, so the next run measures
        // again.
        if (layout.menuWidth <= 0) {
            layout.menuWidth = layout.menuContainer.getWidth();
        }
        Log.i("HorizontalControlLayout", "width  is " + layout.menuWidth);
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(layout.menuContainer, "alpha", 0.2f, 1f);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, layout.menuWidth);
        valueAnimator.addUpdateListener(new ShowWidthListener(this));
        animatorSet.play(alphaAnimator).with(valueAnimator);
        animatorSet.setDuration(500);
        animatorSet.start();
        // The container was left INVISIBLE by showMenu and becomes visible only once the animation
        // has started.
        layout.menuContainer.setVisibility(View.VISIBLE);
    }
}
