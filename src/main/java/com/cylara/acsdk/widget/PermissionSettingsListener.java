package com.cylara.acsdk.widget;

import android.content.DialogInterface;

class PermissionSettingsListener implements DialogInterface.OnClickListener {
    final PermissionActivity activity;

    PermissionSettingsListener(PermissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PermissionHelper.openSettings(activity);
    }
}
