/*
 * Dialog confirm action that records a user name once in the AuthLayout's authUsers list and sends
 * a control rights grant for that name through CloudAppClient.
 */
package com.zallevan.client.widget;

import android.app.AlertDialog;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.player.CloudDialog;
import com.cylara.utils.Logger;

class AuthUserListener implements CloudDialog.OnDialogClickListener {
    final AuthLayout layout;
    final String userName;

    AuthUserListener(AuthLayout layout, String userName) {
        this.layout = layout;
        this.userName = userName;
    }

    @Override
    public void onClick(final AlertDialog dialog) {

        // Duplicates are kept out of the list, but the rights request below is sent on every
        // click.
        if (!layout.authUsers.contains(userName))
            layout.authUsers.add(userName);
        Logger.log("AuthLayout", "authUser = " + userName);
        //自己授权给服务端
        CloudAppClient.rightsAdd("control", userName);
    }
}
