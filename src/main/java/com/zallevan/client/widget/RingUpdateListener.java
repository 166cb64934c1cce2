/*
 * Per-frame update of the spinner's endless animator: it applies the current cycle fraction to the
 * ring and redraws the drawable.
 */
package com.zallevan.client.widget;

import android.animation.ValueAnimator;

class RingUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final CircularProgressDrawable owner;
    final CircularProgressDrawable.Ring ring;

    RingUpdateListener(CircularProgressDrawable owner, CircularProgressDrawable.Ring ring) {
        this.owner = owner;
        this.ring = ring;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        owner.updateArcColor(fraction, ring);
        owner.updateRing(fraction, ring, false);
        owner.invalidateSelf();
    }
}
