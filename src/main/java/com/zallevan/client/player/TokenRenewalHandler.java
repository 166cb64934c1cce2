/*
 * Handler for message 65280 that starts the service's token renewal and schedules the next renewal
 * with TokenRenewal's minMinutes and maxMinutes. Other messages are ignored.
 */
package com.zallevan.client.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class TokenRenewalHandler extends Handler {
    /**
     * On the main looper: TokenRenewal makes this handler when its class is first used, which may
     * be on a thread without a looper.
     */
    TokenRenewalHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 65280) {
            AcsPlayerService.getInstance().renewToken();
            TokenRenewal.schedule(TokenRenewal.minMinutes, TokenRenewal.maxMinutes);
        }
    }
}
