/*
 * The "got it" button of AcsPlayerActivity's error dialog: it exits the player. The error's code
 * and text are kept for the log.
 */
package com.zallevan.client.player;

import android.app.AlertDialog;
import android.util.Log;

class DialogClickListener implements CloudDialog.OnDialogClickListener {
    private final AcsPlayerActivity activity;
    private final int code;
    private final String message;

    DialogClickListener(AcsPlayerActivity activity, int code, String message) {
        this.activity = activity;
        this.code = code;
        this.message = message;
    }

    @Override
    public void onClick(AlertDialog dialog) {
        Log.i("AcsPlayerActivity", "exit on error " + code + " " + message);
        activity.exitPlayer(code);
    }
}
