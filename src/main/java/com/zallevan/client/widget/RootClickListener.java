/*
 * A tap on the control bar toggles its menu: an expanded menu collapses, a collapsed one expands.
 */
package com.zallevan.client.widget;

import android.view.View;

class RootClickListener implements View.OnClickListener {
    final HorizontalControlLayout layout;

    RootClickListener(HorizontalControlLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        if (layout.isExpanded.get()) {
            layout.hideMenu();
        } else {
            layout.showMenu();
        }
    }
}
