/*
 * Listener for a HideMenuRunnable animation: when that animation ends it puts the menu icon back
 * to the control image, undoing the close image set during showMenu.
 */
package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.sq.sdk.zennorio.R;

class ControlIconListener extends AnimatorListenerAdapter {
    final HideMenuRunnable owner;

    ControlIconListener(HideMenuRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        owner.layout.menuIcon.setImageResource(R.drawable.float_menu_control);
    }
}
