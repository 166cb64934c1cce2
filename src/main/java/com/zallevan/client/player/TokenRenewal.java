/*
 * Keeps one delayed message, with id 65280, pending on a static handler, due after a random whole
 * number of minutes within a bounded range; cancel drops every pending message and callback on
 * that handler.
 */
package com.zallevan.client.player;

import android.os.Handler;

import com.cylara.utils.Logger;

import java.security.SecureRandom;

public class TokenRenewal {

    static int minMinutes = 45;
    static int maxMinutes = 60;

    private static Handler renewalHandler = new TokenRenewalHandler();

    /**
     * Picks uniformly from minMinutes to maxMinutes inclusive: with 45 and 60, nextInt(16) gives 0
     * to 15, so the result is 45 to 60. maxMinutes must not be below minMinutes, since nextInt
     * needs a positive bound.
     */
    private static int nextInterval() {
        SecureRandom secureRandom = new SecureRandom();
        int rangeLength = maxMinutes - minMinutes + 1;
        return secureRandom.nextInt(rangeLength) + minMinutes;
    }

    public static void cancel() {
        if (null != renewalHandler) {
            renewalHandler.removeCallbacksAndMessages(null);
        }
    }

    public static void schedule(int minMinute, int maxMinute) {
        // Zero or negative arguments keep the current bound, and accepted bounds are static, so
        // later calls reuse them.
        if (minMinutes != minMinute && minMinute > 0) {
            minMinutes = minMinute;
        }

        if (maxMinutes != maxMinute && maxMinute > 0) {
            maxMinutes = maxMinute;
        }

        Logger.debug("RenewalTokenHandler", String.format("***** start  min is %s  max is %s  ******", minMinutes, maxMinutes));
        int delay = nextInterval();
        Logger.debug("RenewalTokenHandler", String.format("***** start  nextInterval  %s ******", delay));
        // Dropping the earlier message keeps a single renewal pending; 45 minutes becomes
        // 2,700,000 ms.
        renewalHandler.removeMessages(65280);
        renewalHandler.sendEmptyMessageDelayed(65280, delay * 60 * 1000);
    }
}
