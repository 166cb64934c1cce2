/*
 * Per-frame update for the collapse animation owned by HideMenuRunnable: it copies the animator's
 * current value into the menu container's layout width and reassigns the params to relayout. The
 * cast needs that value to be an Integer.
 */
package com.zallevan.client.widget;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

class HideWidthListener implements ValueAnimator.AnimatorUpdateListener {
    final HideMenuRunnable owner;

    HideWidthListener(HideMenuRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        ViewGroup.LayoutParams layoutParams = owner.layout.menuContainer.getLayoutParams();
        layoutParams.width = (int)animation.getAnimatedValue();
        owner.layout.menuContainer.setLayoutParams(layoutParams);
    }
}
