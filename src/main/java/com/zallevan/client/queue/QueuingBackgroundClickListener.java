/*
 * Handles the acknowledge button of the queue-position view. It closes the dialog, and when the
 * QueueManager listener is a CloudAppDefaultQueueUiListener it calls that listener's
 * onQueuingBackground. With no listener, or a listener of another type, only the dialog closes.
 */
package com.zallevan.client.queue;

import android.view.View;

import com.zallevan.client.api.CloudAppDefaultQueueUiListener;
import com.zallevan.client.api.CloudAppQueueListener;

class QueuingBackgroundClickListener implements View.OnClickListener {
    final AcsQueueDialogActivity activity;

    QueuingBackgroundClickListener(AcsQueueDialogActivity acsQueueDialogActivity) {
        this.activity = acsQueueDialogActivity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
        CloudAppQueueListener queueListener = QueueManager.getInstance().getListener();
        if (queueListener == null) {
            return;
        }
        if (queueListener instanceof CloudAppDefaultQueueUiListener) {
            CloudAppDefaultQueueUiListener listener = (CloudAppDefaultQueueUiListener) queueListener;
            listener.onQueuingBackground();
        }
    }
}
