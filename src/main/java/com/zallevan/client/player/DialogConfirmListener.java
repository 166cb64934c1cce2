/*
 * Click handler for a CloudDialog's confirm button. The dialog is dismissed before the optional
 * confirm callback runs, and when no callback is set the dialog simply closes.
 */
package com.zallevan.client.player;

import android.view.View;

class DialogConfirmListener implements View.OnClickListener {
    private final CloudDialog owner;
    public DialogConfirmListener(CloudDialog cloudDialog) {
        this.owner = cloudDialog;
    }

    @Override
    public void onClick(View v) {
        this.owner.dialog.dismiss();
        if (this.owner.confirmListener == null) {
            return;
        }
        this.owner.confirmListener.onClick(this.owner.dialog);
    }
}
