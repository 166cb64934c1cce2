/*
 * Per-frame update for the expand animation in ShowMenuRunnable: it writes the animator's current
 * int value into the menu container's layout width and reassigns the params, so the new width
 * triggers a relayout.
 */
package com.zallevan.client.widget;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

class ShowWidthListener implements ValueAnimator.AnimatorUpdateListener {
    final ShowMenuRunnable owner;

    ShowWidthListener(ShowMenuRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        ViewGroup.LayoutParams layoutParams = owner.layout.menuContainer.getLayoutParams();
        layoutParams.width = (int) animation.getAnimatedValue();
        owner.layout.menuContainer.setLayoutParams(layoutParams);
    }
}
