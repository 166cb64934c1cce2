/*
 * Handles the wait-again button of a non-optimal turn. In order, it stops the countdown, shows the
 * waiting view, refuses the offered turn and polls the queue again.
 */
package com.zallevan.client.queue;

import android.view.View;

class WaitingAgainClickListener implements View.OnClickListener {
    final AcsQueueDialogActivity activity;
    WaitingAgainClickListener(AcsQueueDialogActivity acsQueueDialogActivity) {
        this.activity = acsQueueDialogActivity;
    }

    @Override
    public void onClick(View v) {
        activity.handler.removeCallbacksAndMessages(null);
        activity.showQueueingView(activity);
        activity.refuseQueue();
        activity.pollQueue();
    }
}
