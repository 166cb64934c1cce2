/*
 * PlayerFragment's own progress bar listener: shows or hides the loading layout.
 */
package com.cylara.acsdk.widget;

import android.view.View;

class ProgressListener implements PlayerFragment.OnProgressBarListener {
    final PlayerFragment fragment;

    ProgressListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressBarVisible(int visibility) {
        View layout = fragment.progressBarLayout;
        if (layout != null) layout.setVisibility(visibility);
    }
}
