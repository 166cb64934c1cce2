/*
 * The relaunch that AcsPlayerService.requestRetry posts on the main looper after the retry delay.
 */
package com.zallevan.client.player;

class RetryTask implements Runnable {
    private final AcsPlayerService service;

    RetryTask(AcsPlayerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.doRetry();
    }
}
