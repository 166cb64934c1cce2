/*
 * Long click on PlayerFragment's text views: the title toggles the debug panel.
 */
package com.cylara.acsdk.widget;

import android.view.View;

class TitleLongClickListener implements View.OnLongClickListener {
    final PlayerFragment fragment;

    TitleLongClickListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View view) {
        fragment.triggerDebugPanel();
        return true;
    }
}
