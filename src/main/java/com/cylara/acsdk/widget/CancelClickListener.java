/*
 * Cancel button of PermissionActivity's settings dialog: the request ends as denied.
 */
package com.cylara.acsdk.widget;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final PermissionActivity activity;

    CancelClickListener(PermissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onDenied();
    }
}
