/*
 * Ties one ApkInstallHandler's socket to the transfer engine. Outgoing packets are sent over the
 * websocket registered under the handler's task id. Done, error and progress events, keyed by
 * upload key, are looked up in UploadManager.uploadTasks and passed on as progress updates, error
 * notices and trace reports. Each override calls the base class first.
 */
package com.zallevan.client.utils.upload;

import android.content.Context;
import android.os.Bundle;

import com.zallevan.client.trace.ServiceAlertTracer;
import com.cylara.utils.Logger;

import java.nio.ByteBuffer;

import ixdevia.sq.sq.launch.PlayerLauncher;
import sdk.player.channel.wss.WssConnection;
import ixdevia.ixdevia.ixdevia.TransferManager;

class TransferCallback extends TransferManager {
    final ApkInstallHandler handler;

    TransferCallback(ApkInstallHandler handler, Context context) {
        super(context);
        this.handler = handler;
    }

    // outgoing transfer packets go through the task's socket
    @Override
    public boolean sendBuffer(ByteBuffer bb) {
        // The socket is looked up on every send rather than kept in a field, and the method always
        // reports success.
        WssConnection ws = UploadManager.sessionChannels.get(handler.taskId);
        ws.sendBytes(bb);
        return true;
    }

    @Override
    public void onDone(String key, String filePath, String url) {
        super.onDone(key, filePath, url);
        Logger.log(handler.tag, "onSuccess: " + key + ", " + filePath + ", " + url);
        // For an unknown key no progress is sent, but success is still traced, with filePath
        // standing in as pkgName.
        UploadManager.UploadTask task = UploadManager.uploadTasks.get(key);
        if (task != null)
            UploadManager.notifyProgress(100.0f, task.pkgName,
                    task.session, task.listener);

        Bundle bundle = new Bundle();
        bundle.putAll(PlayerLauncher.getInstance().getBundle2());
        bundle.putString("pkgName", task != null ? task.pkgName : filePath);
        ServiceAlertTracer.getInstance()
                .reportPlayerBehavior(bundle, "UploadApp success", "");
    }

    @Override
    public void onError(String key, String filePath, long bytes, String stackTrace, Exception e) {
        super.onError(key, filePath, bytes, stackTrace,e);
        Logger.log(handler.tag, "onFailure: " + key + ", " + filePath + ", " + bytes + ", " + e);
        UploadManager.UploadTask  task = UploadManager.uploadTasks.get(key);
        // Only known tasks produce the user-facing error and the failure trace.
        if (task != null){
            UploadManager.notifyError("上(续)传应用失败,请退出重试或联系客服!", task.listener);

            Bundle bundle = new Bundle();
            bundle.putAll(PlayerLauncher.getInstance().getBundle2());
            bundle.putString("pkgName", task != null ? task.pkgName : filePath);
            ServiceAlertTracer.getInstance()
                    .reportPlayerBehavior(bundle, "UploadApp failure", "");
        }
    }

    @Override
    public void onProgress(String key, String filePath, float uploaded, float size) {
        super.onProgress(key, filePath, uploaded, size);
        UploadManager.UploadTask task = UploadManager.uploadTasks.get(key);
        if (task != null)
            UploadManager.notifyProgress(uploaded * 100, task.pkgName,
                    task.session, task.listener);
    }
}
