/*
 * Dialog confirm action that adds a user id to the AuthLayout's authUserIds without duplicates,
 * then passes the complete current list, not only the new id, as an int array to
 * MessageDispatcher.setRegions.
 */
package com.zallevan.client.widget;

import android.app.AlertDialog;

import com.zallevan.client.player.CloudDialog;
import com.cylara.utils.Logger;
import ixdevia.player.message.MessageDispatcher;

class AuthUserIdListener implements CloudDialog.OnDialogClickListener {
    final AuthLayout layout;
    final int userId;

    AuthUserIdListener(AuthLayout layout, int userId) {
        this.layout = layout;
        this.userId = userId;
    }

    @Override
    public void onClick(final AlertDialog dialog) {
        if (!layout.authUserIds.contains(userId))
            layout.authUserIds.add(userId);
        // Copies the list in order, so setRegions receives the full set of ids; e.g. adding 7 to
        // [3] sends [3, 7].
        int[] ints = new int[layout.authUserIds.size()];
        for (int i = 0, length = layout.authUserIds.size(); i < length; i++) {
            ints[i] = layout.authUserIds.get(i);
        }
        Logger.log("AuthLayout", "authUserOld" + layout.authUserIds.toString());
        MessageDispatcher.setRegions(ints);
    }
}
