/*
 * Sets the menu container to GONE when the collapse animation ends, so the collapsed container no
 * longer takes layout space or receives touches.
 */
package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideEndListener extends AnimatorListenerAdapter {
    final HideMenuRunnable owner;

    HideEndListener(HideMenuRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        owner.layout.menuContainer.setVisibility(View.GONE);
    }
}
