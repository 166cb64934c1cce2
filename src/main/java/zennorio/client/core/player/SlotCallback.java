/*
 * Run at connection (status 5) for the admin slot while the camera-flipped setting is on: the
 * camera preview becomes active, so views and capture go through the camera pipe.
 */
package zennorio.client.core.player;

import ixdevia.player.SdkContext;

class SlotCallback implements Runnable {

    final PlayerDaemon daemon;

    SlotCallback(PlayerDaemon daemon) {
        this.daemon = daemon;
    }

    @Override
    public void run() {
        SdkContext.getPerfConfig().getCameraState().active = true;
    }
}
