/*
 * Leaves the queue on the platform (quit, cancel and restart of QueueManager), on the queue
 * thread. The queue token and position are dropped with it, so a later join starts afresh.
 */
package com.zallevan.client.queue;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.zallevan.client.request.PlayerRequestRouter;

class QueueQuitTask implements Runnable {
    private final QueueManager queueManager;
    private final Context context;
    private final Bundle bundle;

    QueueQuitTask(QueueManager queueManager, Context context, Bundle bundle) {
        this.queueManager = queueManager;
        this.context = context;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        try {
            PlayerRequestRouter.getCurrentRequest().quitQueue(context, bundle);
        } catch (Exception e) {
            Log.w("AcsQueue", "quit queue failed: " + e);
        }
        queueManager.setQueueToken(null);
        queueManager.setQueueIndex(0);
    }
}
