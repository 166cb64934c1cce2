/*
 * Runnable that, when run, calls the service's roomEventHandler callback if one is set at that
 * moment.
 */
package com.zallevan.client.player;

class PlayerCallbackRunner implements Runnable {

    PlayerCallbackRunner(AcsPlayerService playerService) {
        this.player = playerService;
    }

    final AcsPlayerService player;

    @Override
    public void run() {
        if (player.roomEventHandler != null) {
            player.roomEventHandler.onCallback();
        }
    }
}
