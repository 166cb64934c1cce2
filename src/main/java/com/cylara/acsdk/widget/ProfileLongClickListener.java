/*
 * Long click on PlayerFragment's text views: the profile shows the stream producer's info.
 */
package com.cylara.acsdk.widget;

import android.view.View;

class ProfileLongClickListener implements View.OnLongClickListener {
    final PlayerFragment fragment;

    ProfileLongClickListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View view) {
        fragment.showProducerInfo();
        return true;
    }
}
