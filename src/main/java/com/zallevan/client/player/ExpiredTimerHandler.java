/*
 * Handler for message 5010 that asks the player service to run its UI update, then queues the same
 * message again one minute later. This repeats until the handler's messages are removed.
 */
package com.zallevan.client.player;

import android.os.Handler;
import android.os.Message;

class ExpiredTimerHandler extends Handler {
    private final ExpiredTimer owner;
    public ExpiredTimerHandler(ExpiredTimer t) {
        this.owner = t;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 5010) {
            AcsPlayerService.getInstance().runOnUi();
            this.owner.handler.sendEmptyMessageDelayed(5010, 60 * 1000);
        }
    }
}
