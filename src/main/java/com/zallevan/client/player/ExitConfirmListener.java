/*
 * Dialog button callback that exits the player activity with code 0 whenever the attached
 * CloudDialog button is clicked, whichever dialog fired it.
 */
package com.zallevan.client.player;

import android.app.AlertDialog;

class ExitConfirmListener implements CloudDialog.OnDialogClickListener {
    private final AcsPlayerActivity activity;
    public ExitConfirmListener(AcsPlayerActivity acsPlayerActivity) {
        this.activity = acsPlayerActivity;
    }

    @Override
    public void onClick(AlertDialog dialog) {
        this.activity.exitPlayer(0);
    }
}
