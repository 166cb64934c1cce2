/*
 * Cycle listener for the spinner's endless animator. At each repeat it settles the ring at the
 * cycle's end state, snapshots that state as the base for the next cycle and moves to the next
 * colour. It then either turns the shortened restart cycle into a normal one or advances the group
 * rotation offset.
 */
package com.zallevan.client.widget;

import android.animation.Animator;

class SpinnerAnimatorListener implements Animator.AnimatorListener {
    final CircularProgressDrawable owner;
    final CircularProgressDrawable.Ring state;

    SpinnerAnimatorListener(CircularProgressDrawable owner, CircularProgressDrawable.Ring ring) {
        this.owner = owner;
        this.state = ring;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Also runs when the restart below calls start, which resets the offset to zero.
        owner.rotationOffset = 0.0F;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // Passing true makes updateRing apply fraction 1, which it otherwise skips.
        owner.updateRing(1.0F, state, true);
        state.storeValues();
        state.advanceColor();
        if (owner.isRestarting) {
            owner.isRestarting = false;
            // Cancel then start switches from the 666 ms restart cycle to the normal 1332 ms one.
            animation.cancel();
            animation.setDuration(1332L);
            animation.start();
            state.setShowArrow(false);
        } else {
            // Each normal cycle adds one to the offset, so groupRotation keeps growing by 216
            // degrees per cycle instead of jumping back.
            owner.rotationOffset += 1.0F;
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }
}
