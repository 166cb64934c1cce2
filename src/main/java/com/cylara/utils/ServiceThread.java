package com.cylara.utils;

import android.os.HandlerThread;

/**
 * ServiceEx's worker thread: sets the service up once its looper is ready and releases it when
 * the looper ends.
 */
class ServiceThread extends HandlerThread {
    private final ServiceEx service;

    ServiceThread(ServiceEx service, String name) {
        super(name);
        this.service = service;
    }

    @Override
    protected void onLooperPrepared() {
        service.setupService();
    }

    @Override
    public void run() {
        try {
            super.run();
        } finally {
            service.releaseService();
        }
    }
}
