/*
 * Countdown for the trial limit. On each tick it stores elapsed milliseconds back into
 * ExpiredTimer and reports the remaining time. When it finishes, it signals expiry to the player
 * service.
 */
package com.zallevan.client.player;

import android.os.CountDownTimer;

import com.cylara.utils.Logger;

class ExpiredCountDownTimer extends CountDownTimer {
    private final ExpiredTimer owner;
    public ExpiredCountDownTimer(ExpiredTimer timer, long mill, long countDownInterval) {
        super(mill, countDownInterval);
        this.owner = timer;
    }

    @Override
    public void onFinish() {
        Logger.info("AcsExpiredTimer", "ExpiredTimer: onFinish  ");
        this.cancel();
        AcsPlayerService.getInstance().notifyExpired();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Elapsed time is the limit in milliseconds minus what remains. With a 600 s limit and
        // 450000 ms remaining, 150000 ms is stored.
        this.owner.elapsedMillis = this.owner.maxTrialTime * 1000 - millisUntilFinished;
        AcsPlayerService.getInstance().notifyWillExpire(millisUntilFinished);
    }
}
