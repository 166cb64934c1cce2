/*
 * Long click on PlayerFragment's text views: the debug details show the stream consumer's info.
 */
package com.cylara.acsdk.widget;

import android.view.View;

class DetailLongClickListener implements View.OnLongClickListener {
    final PlayerFragment fragment;

    DetailLongClickListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View view) {
        fragment.showConsumerInfo();
        return true;
    }
}
