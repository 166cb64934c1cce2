/*
 * Runnable that creates the service's ServiceListener with the application context and the
 * service, but only when none exists. Running it again leaves the first listener in place.
 */
package com.zallevan.client.player;

import com.cylara.utils.AppContext;

import sdk.player.core.listener.ServiceListener;

class ServiceInitTask implements Runnable {
    private final AcsPlayerService service;
    public ServiceInitTask(AcsPlayerService acsPlayerService) {
        this.service = acsPlayerService;
    }

    @Override
    public void run() {
        if (this.service.roomEventHandler == null) {
            this.service.roomEventHandler = new ServiceListener(AppContext.getContext(), this.service);
        }
    }
}
