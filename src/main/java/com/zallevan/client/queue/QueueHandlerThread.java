/*
 * The queue's own thread, used when the player service has no looper yet. start returns only once
 * QueueManager's thread handler is installed, so a join posted right after the QueueManager is
 * made is not lost.
 */
package com.zallevan.client.queue;

import android.os.Handler;
import android.os.HandlerThread;

class QueueHandlerThread extends HandlerThread {
    private final QueueManager queueManager;

    QueueHandlerThread(QueueManager queueManager, String name) {
        super(name);
        this.queueManager = queueManager;
    }

    @Override
    public synchronized void start() {
        super.start();
        queueManager.threadHandler = new Handler(getLooper(), queueManager);
    }
}
