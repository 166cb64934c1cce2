/*
 * Unpacks the upload bundle that enqueueUpload posts and hands it to UploadManager.queueUpload on
 * the handler's thread.
 */
package com.zallevan.client.utils.upload;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zallevan.client.api.IRequestListener;
import com.cylara.utils.Logger;

class WorkerMessageCallback implements Handler.Callback {

    final WorkerThread workerThread;

    WorkerMessageCallback(WorkerThread workerThread) {
        this.workerThread = workerThread;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        Logger.debug("OBSUploader", " ===handleMessage== " + data.toString());

        String userPhoneId = data.getString("userPhoneId");
        String pkgName = data.getString("pkgName");
        long session = data.getLong("session");
        String filePath = data.getString("filePath");
        // The listener set by enqueueUpload; it is null for uploads restored by
        // reloadPendingUploads.
        IRequestListener callback = (IRequestListener) msg.obj;
        UploadManager.queueUpload(userPhoneId, pkgName, session, filePath, callback);
        // Returning false lets the Handler's own handleMessage run afterwards as well.
        return false;
    }
}
