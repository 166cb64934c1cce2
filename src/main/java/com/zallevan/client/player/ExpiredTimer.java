/*
 * Singleton that enforces a trial time limit and is driven by startExpiryCheck. Each call re-arms
 * a once-a-minute message 5010 on ExpiredTimerHandler and reads maxTrialTime, in seconds, from the
 * bundle. A negative value clears the state, zero cancels everything and reports expiry at once,
 * and a positive value larger than the current limit restarts an ExpiredCountDownTimer for the
 * remaining time. The countdown writes elapsedMillis back on every tick, so a later, longer limit
 * subtracts the time already used.
 */
package com.zallevan.client.player;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;

import com.cylara.utils.Logger;

public final class ExpiredTimer {
    private static volatile ExpiredTimer instance;
    /**
     * -1 means no limit is active, and any positive value is then accepted by the next check.
     */
    int maxTrialTime = -1;
    /**
     * Milliseconds of the limit already used. The value is kept across countdown restarts so a
     * raised limit does not start from zero.
     */
    long elapsedMillis = 0;
    Handler handler;
    private CountDownTimer countDownTimer;

    private ExpiredTimer() {}

    private void resetState() {
        this.maxTrialTime = -1;
        elapsedMillis = 0;
        AcsPlayerService.getInstance().notifyDisplayStatus();
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
    }

    private void ensureHandler() {
        if (this.handler != null) {
            return;
        }
        this.handler = new ExpiredTimerHandler(this);
    }

    private void applyExpiredTime(Bundle bundle) {
        Logger.info("AcsExpiredTimer", "initExpiredTimer");
        if (bundle == null) {
            return;
        }

        int expiredTime = bundle.getInt("maxTrialTime", -1);
        Logger.info("AcsExpiredTimer", "expiredTime == " + expiredTime);
        if ( expiredTime < 0) {
            resetState();
        } else if ( expiredTime == 0) {
            cancelExpiry();
            AcsPlayerService.getInstance().notifyExpired();
        } else if ( this.maxTrialTime <= 0 || this.maxTrialTime < expiredTime) {
            this.maxTrialTime = expiredTime;

            if (this.countDownTimer != null) {
                this.countDownTimer.cancel();
            }

            // Example: with a 600 s limit and 120000 ms already elapsed, a new value of 900 gives
            // 900*1000 - 120000 = 780000 ms remaining.
            long millisUntilFinished = expiredTime * 1000 - elapsedMillis;
            Logger.info("AcsExpiredTimer", "receive expired time is " + millisUntilFinished + " start timer");
            this.countDownTimer = new ExpiredCountDownTimer(this, millisUntilFinished, 1000);
            this.countDownTimer.start();
        }
    }

    public static ExpiredTimer getInstance() {
        if (instance == null) {
            synchronized (ExpiredTimer.class) {
                if (instance == null) {
                    instance = new ExpiredTimer();
                }
            }
        }
        return instance;
    }

    void cancelExpiry() {
        // Clears the limit and countdown, then removes every queued message and drops the handler.
        // The next startExpiryCheck then builds a new handler.
        resetState();
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }

    public void startExpiryCheck(Bundle bundle) {
        ensureHandler();
        if (this.handler != null) {
            // Removing the pending message first keeps at most one 5010 queued, however often this
            // method is called.
            this.handler.removeMessages(5010);
        }
        applyExpiredTime(bundle);
        // After a zero limit, cancelExpiry has already cleared the handler, so the minute check is
        // not re-armed.
        if (this.handler != null) {
            this.handler.sendEmptyMessageDelayed(5010, 60000);
        }
    }
}
