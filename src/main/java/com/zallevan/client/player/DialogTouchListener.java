/*
 * Treats a tap on the dialog's root view as a cancel. It does nothing when the dialog isn't
 * cancelable; otherwise it dismisses the dialog and calls the cancel callback if one is set.
 */
package com.zallevan.client.player;

import android.view.View;

class DialogTouchListener implements View.OnClickListener {
    private final CloudDialog owner;
    public DialogTouchListener(CloudDialog cloudDialog) {
        this.owner = cloudDialog;
    }

    @Override
    public void onClick(View v) {
        if (!owner.cancelable) {
            return;
        }
        owner.dialog.dismiss();
        if (owner.cancelListener == null) {
            return;
        }

        owner.cancelListener.onClick(owner.dialog);
    }
}
