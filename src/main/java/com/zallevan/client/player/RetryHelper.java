/*
 * Decides and schedules the relaunch of a session after a retryable error. markErrorCode records
 * each reported error's code, and keeps the error whose report a retry holds back; an error is
 * retryable when its code (raw from the engine or mapped to the 5021xxx range for the app) is one
 * of the connection and token failures below, and at most
 * MAX_RETRY retries run until reset (the first frame of a session, or a new start). doRetry counts
 * the attempt, reports it to the app (message 30014, onRetry) and asks AcsPlayerService to relaunch
 * after the delay.
 */
package com.zallevan.client.player;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class RetryHelper {
    private static final int MAX_RETRY = 3;
    private static final long RETRY_DELAY_MS = 1000L;
    /**
     * -999/-993 network lost, -995/-994 and 12 a bad network, 2 a broken connection, 1006 an
     * invalid token, and the codes the app sees for them.
     */
    private static final Set<Integer> RETRY_CODES = new HashSet<>(Arrays.asList(
            -999, -995, -994, -993, 2, 12, 1006,
            5021100, 5021104, 5021103, 5021108, 5021002));

    private static final RetryHelper instance = new RetryHelper();

    private volatile int lastRetryCode = -1;
    private volatile int retryCount;
    private volatile boolean retrying;
    private volatile int errCode;
    private volatile String errMsg;

    private RetryHelper() {
    }

    public static RetryHelper getInstance() {
        return instance;
    }

    public int getLastRetryCode() {
        return lastRetryCode;
    }

    public boolean shouldRetry() {
        return retryCount < MAX_RETRY;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isRetrying() {
        return retrying;
    }

    public void setRetrying(boolean retrying) {
        this.retrying = retrying;
    }

    public synchronized void reset() {
        lastRetryCode = -1;
        retryCount = 0;
        retrying = false;
        errCode = 0;
        errMsg = null;
    }

    /**
     * The error is stored only while a retry holds back its report; one that is reported at once
     * clears the store, so that the final stop (AcsPlayerService.handleTermination) reports a
     * held-back error once and never one the app has already heard.
     */
    public synchronized void markErrorCode(int code, String msg) {
        lastRetryCode = code;
        boolean heldBack = isRetryCode(code) && shouldRetry();
        errCode = heldBack ? code : 0;
        errMsg = heldBack ? msg : null;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void retryLater() {
        doRetry(lastRetryCode, RETRY_DELAY_MS);
    }

    public synchronized void doRetry(int code, long delayMs) {
        retrying = true;
        retryCount++;
        lastRetryCode = code;
        CallbackDispatcher.postRetryMessage(retryCount);
        AcsPlayerService.getInstance().requestRetry(code, delayMs);
    }

    public boolean isRetryCode(int code) {
        return RETRY_CODES.contains(code);
    }

    public boolean isRetryableCode(int code) {
        return isRetryCode(code);
    }

    public boolean isRetryable(int code) {
        return isRetryCode(code);
    }
}
