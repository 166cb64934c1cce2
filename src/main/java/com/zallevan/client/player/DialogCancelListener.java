/*
 * Click handler for a CloudDialog's cancel button. It always dismisses the dialog first, then
 * calls the owner's cancel callback with that dialog if one was set.
 */
package com.zallevan.client.player;

import android.view.View;

class DialogCancelListener implements View.OnClickListener {
    private final CloudDialog owner;
    public DialogCancelListener(CloudDialog cloudDialog) {
        this.owner = cloudDialog;
    }

    @Override
    public void onClick(View v) {
        this.owner.dialog.dismiss();
        if (this.owner.cancelListener == null) {
            return;
        }
        this.owner.cancelListener.onClick(this.owner.dialog);
    }
}
