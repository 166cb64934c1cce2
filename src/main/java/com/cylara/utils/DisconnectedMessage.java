/*
 * Mirror of the attach message: the owner, component name and lost service captured at
 * construction reach onServiceDetached unchanged on whichever thread runs it.
 */
package com.cylara.utils;

import android.content.ComponentName;
import android.os.IInterface;

/**
 * Hands a lost service to ServiceEx.onServiceDetached on the worker thread.
 */
class DisconnectedMessage implements Runnable {
    private final ServiceEx owner;
    private final ComponentName name;
    private final IInterface service;

    DisconnectedMessage(ServiceEx owner, ComponentName name, IInterface service) {
        this.owner = owner;
        this.name = name;
        this.service = service;
    }

    @Override
    public void run() {
        owner.onServiceDetached(name, service);
    }
}
