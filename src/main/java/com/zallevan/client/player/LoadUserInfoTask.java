/*
 * Posted by AcsPlayerActivity.loadUserInfo while the user's slot is not ready: it asks again.
 */
package com.zallevan.client.player;

class LoadUserInfoTask implements Runnable {
    private final AcsPlayerActivity activity;

    LoadUserInfoTask(AcsPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loadUserInfo();
    }
}
