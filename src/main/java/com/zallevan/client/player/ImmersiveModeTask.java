/*
 * Runnable that re-applies immersive mode to the activity's window, so the call can be posted and
 * run later.
 */
package com.zallevan.client.player;

import com.zallevan.client.utils.Utils;

class ImmersiveModeTask implements Runnable {
    private final AcsPlayerActivity activity;
    public ImmersiveModeTask(AcsPlayerActivity acsPlayerActivity) {
        this.activity = acsPlayerActivity;
    }

    @Override
    public void run() {
        Utils.enterImmersiveMode(activity.getWindow());
    }
}
