/*
 * When the dialog is dismissed, re-applies immersive mode. It uses the hosting Activity's window
 * when the dialog's context is an Activity, and the dialog's own window otherwise.
 */
package com.zallevan.client.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Window;

import com.zallevan.client.utils.Utils;

class DialogDismissListener implements DialogInterface.OnDismissListener {
    private final CloudDialog owner;
    public DialogDismissListener(CloudDialog cloudDialog) {
        this.owner = cloudDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Window window = (this.owner.context != null && (this.owner.context instanceof Activity)) ? ((Activity) (this.owner.context)).getWindow() : this.owner.dialog.getWindow();
        Utils.enterImmersiveMode(window);
    }
}
