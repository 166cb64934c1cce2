/*
 * Delivers upload results to IRequestListener callbacks on the looper it is built with;
 * UploadManager builds it on the main looper.
 */
package com.zallevan.client.utils.upload;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zallevan.client.api.IRequestListener;

class UiHandler extends Handler {

    UiHandler (Looper looper){
        super(looper);
    }

    /**
     * msg.obj is the listener and the Bundle key "data" holds the payload, a string for success
     * and error and a float for progress. Messages with a null or non-listener obj, or an unknown
     * code, are dropped.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Object listener = msg.obj;
        int action = msg.what;
        // 65280: success, 65297: error, 65314: progress
        switch (action) {
            case 65280:
                if (listener != null && listener instanceof IRequestListener) {
                    ((IRequestListener) listener).onSuccess(msg.getData().getString("data"));
                }
                break;
            case 65297:
                if (listener != null && listener instanceof IRequestListener) {
                    ((IRequestListener) listener).onError(msg.getData().getString("data"));
                }
                break;
            case 65314:
                if (listener != null && listener instanceof IRequestListener) {
                    ((IRequestListener) listener).onProgress(msg.getData().getFloat("data"));
                }
                break;
        }
    }

}
