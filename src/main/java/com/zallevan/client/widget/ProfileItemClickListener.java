/*
 * Shared by the four entries of the profile drop-down: the tapped entry becomes the selected one,
 * its text goes on the profile button, the session switches to its profile group (auto 0, speed 1,
 * normal 2, high 3) and the drop-down closes.
 */
package com.zallevan.client.widget;

import android.view.View;
import android.widget.TextView;

import com.zallevan.client.api.CloudAppClient;
import com.sq.sdk.zennorio.R;

class ProfileItemClickListener implements View.OnClickListener {
    final HorizontalControlLayout layout;

    ProfileItemClickListener(HorizontalControlLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        if (layout.selectedProfileView != null) {
            layout.selectedProfileView.setSelected(false);
        }
        v.setSelected(true);
        layout.selectedProfileView = v;
        layout.profileButton.setText(((TextView) v).getText());
        int id = v.getId();
        int profile = 0;
        if (id == R.id.profile_speed) {
            profile = 1;
        } else if (id == R.id.profile_normal) {
            profile = 2;
        } else if (id == R.id.profile_high) {
            profile = 3;
        }
        CloudAppClient.setProfile(profile);
        if (layout.profilePopup != null) {
            layout.profilePopup.dismiss();
        }
    }
}
