/*
 * The upload worker of UploadManager: once its looper runs, it installs UploadManager's worker
 * handler, whose messages (WorkerMessageCallback) start the queued transfers.
 */
package com.zallevan.client.utils.upload;

import android.os.Handler;
import android.os.HandlerThread;

class WorkerThread extends HandlerThread {

    WorkerThread(String name) {
        super(name);
    }

    @Override
    protected void onLooperPrepared() {
        UploadManager.workerHandler = new Handler(getLooper(), new WorkerMessageCallback(this));
    }
}
