/*
 * Captures the owner, component name and service at construction and, when run, passes them
 * unchanged to the owner, so the call happens on whichever thread runs it.
 */
package com.cylara.utils;

import android.content.ComponentName;
import android.os.IInterface;

/**
 * Hands a connected service to ServiceEx.onServiceAttached on the worker thread.
 */
class ConnectedMessage implements Runnable {
    private final ServiceEx owner;
    private final ComponentName name;
    private final IInterface service;

    ConnectedMessage(ServiceEx owner, ComponentName name, IInterface service) {
        this.owner = owner;
        this.name = name;
        this.service = service;
    }

    @Override
    public void run() {
        owner.onServiceAttached(name, service);
    }
}
