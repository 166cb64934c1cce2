/*
 * Runs one upload task's websocket. On start it registers a TransferCallback under the task id,
 * and that callback sends its packets back through the socket registered under the same id. Binary
 * frames carrying a transfer code go to that manager. A JSON installApk reply finishes the task:
 * on success the matching pending-upload entry is dropped and saved, the server is asked to delete
 * the uploaded file, and the result is posted to the UI handler; any other result is reported as a
 * failure. Closing the socket removes both registry entries.
 */
package com.zallevan.client.utils.upload;

import android.os.Bundle;
import android.os.Message;

import com.cylara.utils.AppContext;
import com.cylara.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import org.json.JSONObject;

import cloud.net.socket.client.UrlWebSocketsHandler;
import ixdevia.ixdevia.ixdevia.TransferManager;

class ApkInstallHandler extends UrlWebSocketsHandler {
    /**
     * Shared key for UploadManager.sessionChannels and uploadChannels, so both must be registered
     * and removed under it together.
     */
    final String taskId;
    /**
     * Filled with the "data" string and attached to the message posted to the UI handler.
     */
    final Bundle resultBundle;

    ApkInstallHandler(String url, String taskId, Bundle bundle) {
        super(url);
        this.taskId = taskId;
        resultBundle = bundle;
    }

    @Override
    protected void onStart() {
        TransferCallback client = new TransferCallback(this, AppContext.get());
        UploadManager.uploadChannels.put(taskId, client);
    }

    @Override
    protected void onMessage(JSONObject obj) {
        super.onMessage(obj);
        String action = obj.optString("action");
        switch (action) {
            case "installApk":
                String result = obj.optString("result");
                String pkgName = obj.optString("pkgName");
                JSONObject data = new JSONObject();
                // The task can be null, in which case the pending entry has to be found among the
                // saved JSON strings instead.
                UploadManager.UploadTask task = UploadManager.findTaskByPkg(pkgName);
                if("success".equals(result)){
                    try{
                        if(task == null){
                            // The first saved entry whose pkgName matches wins. If none matches,
                            // data stays an empty object and the removal below finds nothing.
                            Iterator<String> iterator = UploadManager.pendingUploads.iterator();
                            while (iterator.hasNext()) {
                                String json = iterator.next();
                                JSONObject jsonObject = new JSONObject(json);
                                String pkg = jsonObject.optString("pkgName");
                                if(pkgName.equals(pkg)) {
                                    data = jsonObject;
                                    break;
                                }
                            }
                        }else{
                            // The entry is rebuilt from the task's fields because pendingUploads
                            // stores JSON text and the removal below matches strings exactly.
                            data.putOpt("userPhoneId", task.userPhoneId);
                            data.putOpt("pkgName", task.pkgName);
                            data.putOpt("session", task.session);
                            data.putOpt("filePath", task.filePath);
                        }
                        UploadManager.pendingUploads.remove(data.toString());
                        Logger.log(tag, " ======UPLOAD====== "+UploadManager.pendingUploads.toString());
                        // The list is saved right after the removal so the stored copy matches
                        // memory.
                        UploadManager.savePendingUploads();

                        // getString throws when "filename" is absent, jumping to the catch after
                        // the pending entry has already been removed.
                        String fileName = obj.getString("filename");
                        // data is reused for the delete request, and whatever it holds when the
                        // try ends is what goes into the bundle.
                        data = new JSONObject();
                        try {
                            data.put("action", "deleteFile");
                            data.put("filename", fileName);
                            send(data.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }catch (Exception e){
                        // the received message is reported when the pending entry could not be handled
                        data = obj;
                        e.printStackTrace();
                    }
                    resultBundle.putString("data", data.toString());
                    Message msg = UploadManager.uiHandler.obtainMessage(
                            65280,
                            task == null ? null : task.listener);
                    msg.setData(resultBundle);
                    msg.sendToTarget();
                    UploadManager.removeTaskByPkg(pkgName);
                }else if("rejected".equals(result)){
                    // On failure data is still the empty object, because only the success branch
                    // fills it.
                    UploadManager.finishTask("应用安装失败，黑名单应用禁止安装！",
                            pkgName, data, task);
                }else{
                    UploadManager.finishTask("应用安装失败！",
                            pkgName, data, task);
                }
                break;
        }
    }

    @Override
    protected void onClose(int code, String reason) {
        super.onClose(code, reason);
        UploadManager.sessionChannels.remove(taskId);
        UploadManager.uploadChannels.remove(taskId);
    }

    @Override
    protected void onBinary(ByteBuffer bytes) {
        // getShort(0) reads the first two bytes as a code without moving the buffer's position, so
        // onPacket receives the whole frame.
        bytes.order(ByteOrder.BIG_ENDIAN);
        short rc = bytes.getShort(0);
        // only transfer packets are passed on to the transfer manager
        if (TransferManager.isUploadReply(rc)) {
            TransferManager tm = UploadManager.uploadChannels.get(taskId);
            tm.onPacket(bytes);
        }
    }
}
