/*
 * The profile button of the control bar opens the drop-down list of quality profiles.
 */
package com.zallevan.client.widget;

import android.view.View;

class ProfileButtonClickListener implements View.OnClickListener {
    final HorizontalControlLayout layout;

    ProfileButtonClickListener(HorizontalControlLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        layout.showProfileList();
    }
}
