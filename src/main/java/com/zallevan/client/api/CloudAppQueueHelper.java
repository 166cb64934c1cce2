/*
 * What the queue screens may ask of the queue (AcsQueueDialogActivity's buttons): poll again,
 * refuse the turn, take the turn and start the session, or leave the queue.
 */
package com.zallevan.client.api;

import com.zallevan.client.queue.QueueManager;
import com.cylara.acsdk.widget.PlayerFragment;

public class CloudAppQueueHelper {

    public void pollingQueue() {
        QueueManager.getInstance().poll();
    }

    public void refusedQueue() {
        QueueManager.getInstance().refuseQueue();
    }

    /**
     * A null fragment starts the session in the SDK's own player screen.
     */
    public void startPlay(PlayerFragment fragment) {
        QueueManager.getInstance().attachPlayer(fragment);
    }

    /**
     * withCallback tells the listener of the quit (onQuitQueue).
     */
    public void quitQueue(boolean withCallback) {
        QueueManager.getInstance().cancelQueue(withCallback);
    }
}
