/*
 * The app's view of the queue in front of a start with useQueue (CloudAppClient.setQueueListener).
 * QueueManager calls every method on the main thread. The bundle is the request's, with the
 * package, queue token and, on a turn, optimalType.
 */
package com.zallevan.client.api;

import android.os.Bundle;

public interface CloudAppQueueListener {

    void onJoinQueue(Bundle bundle);

    /**
     * index is the position in the queue, 1 for the next one.
     */
    void onQueuing(Bundle bundle, int index);

    /**
     * optimal is false when the platform offers a device of a lesser kind (optimalType "0");
     * immediately is true when a saved queue token was still valid, so no wait took place.
     */
    void onQueueTurn(Bundle bundle, boolean optimal, boolean immediately);

    /**
     * A start for another package while this one is queuing: the user chooses to switch or to
     * wait on.
     */
    void onSwitchQueue(Bundle bundle);

    void onPlaying();

    void onQuitQueue(Bundle bundle);

    void onFailure(int code, String message);
}
