/*
 * Loading view of the default player screen (AcsPlayerActivity). It behaves as its base, but its
 * fade-out ends through LoadingEndListener. fastLaunch tells whether the screen was opened before
 * the session was set up.
 */
package com.zallevan.client.widget;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;

public class CloudAppLoadingView extends BaseStartLoadingView {
    private boolean fastLaunch;

    public CloudAppLoadingView(Context context) {
        super(context);
    }

    public CloudAppLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFastLaunch(boolean fastLaunch) {
        this.fastLaunch = fastLaunch;
    }

    @Override
    Animator.AnimatorListener createEndListener() {
        return new LoadingEndListener(this);
    }

    /**
     * Run by LoadingEndListener once the view is hidden: the loading is then over.
     */
    final void onFinishAnimationEnd() {
        notifyEndLoading();
    }
}
