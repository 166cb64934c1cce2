/*
 * Once the loading view's animation finishes, this callback removes the view from layout, reveals
 * the floating menu, unmutes the player and then reports the end through onFinishAnimationEnd.
 */
package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.zallevan.client.player.AcsPlayerService;

class LoadingEndListener extends AnimatorListenerAdapter {
    final CloudAppLoadingView loadingView;

    LoadingEndListener(CloudAppLoadingView loadingView) {
        this.loadingView = loadingView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        loadingView.setVisibility(View.GONE);
        loadingView.showFloatMenu();
        AcsPlayerService.getInstance().mute(false);
        loadingView.onFinishAnimationEnd();
    }
}
