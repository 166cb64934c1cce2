/*
 * Handles the switch-queue button by asking QueueManager to restart the queue with the bundle that
 * came with the switch prompt. It does not close the dialog, which waits for the next update.
 */
package com.zallevan.client.queue;

import android.os.Bundle;
import android.view.View;

class SwitchQueueClickListener implements View.OnClickListener {
    final AcsQueueDialogActivity activity;
    final Bundle bundle;

    SwitchQueueClickListener(AcsQueueDialogActivity acsQueueDialogActivity, Bundle bundle) {
        this.activity = acsQueueDialogActivity;
        this.bundle = bundle;
    }

    @Override
    public void onClick(View v) {
        QueueManager.getInstance().restartQueue(bundle);
    }
}
