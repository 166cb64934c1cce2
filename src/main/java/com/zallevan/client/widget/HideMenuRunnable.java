/*
 * Runs the collapse animation posted by hideMenu, the mirror of ShowMenuRunnable: over 500 ms the
 * container fades from full alpha to 0.2 while its width shrinks from the measured width to 0.
 * At the end HideEndListener removes the container from layout and ControlIconListener puts the
 * control image back on the menu icon.
 */
package com.zallevan.client.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

class HideMenuRunnable implements Runnable {
    final HorizontalControlLayout layout;

    HideMenuRunnable(HorizontalControlLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        if (layout.menuWidth <= 0) {
            layout.menuWidth = layout.menuContainer.getWidth();
        }
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(layout.menuContainer, "alpha", 1f, 0.2f);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(layout.menuWidth, 0);
        valueAnimator.addUpdateListener(new HideWidthListener(this));
        animatorSet.play(alphaAnimator).with(valueAnimator);
        animatorSet.addListener(new HideEndListener(this));
        animatorSet.addListener(new ControlIconListener(this));
        animatorSet.setDuration(500);
        animatorSet.start();
    }
}
