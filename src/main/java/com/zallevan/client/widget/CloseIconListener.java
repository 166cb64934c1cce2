/*
 * Listener for the fade-out half of the icon cross-fade in showMenu: when that half ends it swaps
 * the menu icon to the close image, so the fade-in that follows shows the new image.
 */
package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.sq.sdk.zennorio.R;

class CloseIconListener extends AnimatorListenerAdapter {
    final HorizontalControlLayout layout;

    CloseIconListener(HorizontalControlLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        layout.menuIcon.setImageResource(R.drawable.ic_float_close);
    }
}
