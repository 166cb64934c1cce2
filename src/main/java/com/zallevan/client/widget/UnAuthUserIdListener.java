/*
 * Dialog confirm action that removes a user id from the AuthLayout's authUserIds if it is present,
 * then sends the remaining ids, possibly none, to MessageDispatcher.setRegions.
 */
package com.zallevan.client.widget;

import android.app.AlertDialog;

import com.zallevan.client.player.CloudDialog;
import com.cylara.utils.Logger;
import ixdevia.player.message.MessageDispatcher;

class UnAuthUserIdListener implements CloudDialog.OnDialogClickListener {
    final AuthLayout layout;
    final int userId;

    UnAuthUserIdListener(AuthLayout layout, int userId) {
        this.layout = layout;
        this.userId = userId;
    }

    @Override
    public void onClick(final AlertDialog dialog) {
        // Removal goes through indexOf so that remove does not take the int as a list position; an
        // absent id leaves the list unchanged, but the list is still sent.
        if (layout.authUserIds.contains(userId))
            layout.authUserIds.remove(layout.authUserIds.indexOf(userId));
        // e.g. removing 3 from [3, 7] sends [7]; removing the last id sends an empty array.
        int[] ints = new int[layout.authUserIds.size()];
        for (int i = 0, length = layout.authUserIds.size(); i < length; i++) {
            ints[i] = layout.authUserIds.get(i);
        }
        Logger.log("AuthLayout", "unAuthUserOld" + layout.authUserIds.toString());
        MessageDispatcher.setRegions(ints);
    }
}
