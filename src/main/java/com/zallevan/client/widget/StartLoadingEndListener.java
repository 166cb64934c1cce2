/*
 * End-of-animation callback for a BaseStartLoadingView, run in this order: it removes the view
 * from layout, reports that loading has ended, shows the floating menu, unmutes the player and
 * finally calls the view's onAnimationEnd hook.
 */
package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.zallevan.client.player.AcsPlayerService;

class StartLoadingEndListener extends AnimatorListenerAdapter {
    final BaseStartLoadingView loadingView;

    StartLoadingEndListener(BaseStartLoadingView loadingView) {
        this.loadingView = loadingView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        loadingView.setVisibility(View.GONE);
        loadingView.notifyEndLoading();
        loadingView.showFloatMenu();
        AcsPlayerService.getInstance().mute(false);
        loadingView.onAnimationEnd();
    }
}
