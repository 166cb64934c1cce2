/*
 * Tracks devices after a successful reboot request and polls each one on a background
 * HandlerThread until it comes back, fails or times out. onRebootResult stores the device's bundle
 * under its userPhoneId with a start time and schedules message 5001 after 30 seconds. Each 5001
 * runs checkRebootStatus, which posts a reboot_progress JSON and either finishes the device or
 * starts a device connection and checks again in 5 seconds. The worker thread and handler are
 * created lazily and shut down once no device is pending, or by destroy.
 */
package com.zallevan.client.player;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.utils.SpUtils;
import com.cylara.utils.AppContext;
import com.cylara.utils.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RebootHelper implements Handler.Callback {
    private Handler handler;
    private HandlerThread thread;
    /**
     * Bundles keyed by userPhoneId. Each bundle's "rebootStartTime" long holds the time the reboot
     * was accepted, and its "accessToken" is used for the connection request. Null until the first
     * successful result and again after destroy.
     */
    private Map<String, Bundle> pendingDevices;

    private RebootHelper() {

    }

    private void ensureWorker() {
        if (this.handler != null) {
            return;
        }

        this.thread = new HandlerThread("RebootHelper");
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper(), this);
    }

    private void releaseDevice(String userPhoneId) {
        Logger.info("RebootHelper", "---- release entry --- ");
        if (!TextUtils.isEmpty(userPhoneId) && this.pendingDevices.size() > 0) {
            this.pendingDevices.remove(userPhoneId);
        }
        Logger.info("RebootHelper", " device size " + this.pendingDevices.size());

        // When the last device is released, the handler and thread are dropped, and the next
        // onRebootResult recreates them through ensureWorker. quitSafely (API 18+) still delivers
        // messages already due, while quit discards them.
        if (this.pendingDevices.size() == 0) {
            Logger.info("RebootHelper", "---- release all --- ");
            if (this.handler!= null) {
                this.handler.removeMessages(5001);
                this.handler = null;
            }

            if (this.thread != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    this.thread.quitSafely();
                } else {
                    this.thread.quit();
                }
                this.thread = null;
            }
        }
    }

    public static RebootHelper getInstance() {
        return RebootHelper.Holder.INSTANCE;
    }

    /**
     * Status codes map to messages: -1 preparing, 0 (default) rebooting, 1 completed, 2 failed, 3
     * no cloud device was ever started so its state is unknown. costTime is whole seconds, so a
     * cost of 125300 ms is reported as 125.
     */
    private void sendRebootProgress(String userPhoneId, int status, long cost) {
        JSONObject object = new JSONObject();
        try {
            object.put("action", "reboot_progress");

            // 状态
            object.putOpt("status", status);
            // 添加user_phone_id
            object.putOpt("userPhoneId", userPhoneId);

            switch (status) {
                case -1:
                    object.putOpt("message", "准备重启");
                    break;
                case 1:
                    object.putOpt("message", "重启完成");
                    break;
                case 2:
                    object.putOpt("message", "重启失败");
                    break;
                case 3:
                    object.putOpt("message", "您未启动过云机，暂无法获取云机状态！");
                    break;
                default:
                    object.putOpt("message", "正在重启中");
                    break;
            }

            // 时间戳
            object.putOpt("timestamp", System.currentTimeMillis());
            // 重启时长
            object.putOpt("costTime", cost / 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.info("RebootHelper", " callback " + object.toString());

        CallbackDispatcher.postExtMessage(object.toString());
    }

    /**
     * Checks run in this order. With no saved IP, status 3 is sent and the device released. Past 5
     * minutes, status 2 is sent and the device released. If the device is connected, status 1 is
     * sent and the device released. Otherwise status 0 is sent, a connection starts and a recheck
     * is queued. Returns true when the device finished successfully or is still being polled.
     */
    private boolean checkRebootStatus(Object obj) {
        if (this.pendingDevices == null || this.pendingDevices.size() == 0) {
            return false;
        }

        if (obj == null) {
            return false;
        }
        try {
            String userPhoneId = (String) obj;
            Bundle params = this.pendingDevices.get(userPhoneId);
            long rebootStartTime = params.getLong("rebootStartTime", 0);
            // Example: accepted at time T and checked at T+35000 gives 35000 ms, below the 300000
            // ms limit, so polling continues.
            long cost = System.currentTimeMillis() - rebootStartTime;
            Logger.info("RebootHelper", "doCheckReboot spentTime " + cost);

            String ip = SpUtils.getIP(userPhoneId);
            if (TextUtils.isEmpty(ip)) {
                sendRebootProgress(userPhoneId, 3, cost);
                releaseDevice(userPhoneId);
                return false;
            }

            // This runs after the IP check, so a device without a stored IP reports status 3 even
            // when more than 5 minutes have passed.
            if (cost > 5 * 60 * 1000) {
                Logger.info("RebootHelper", "reboot timeout return failure ");
                sendRebootProgress(userPhoneId, 2, cost);
                releaseDevice(userPhoneId);
                return false;
            }

            if (CallbackDispatcher.isDeviceConnected(userPhoneId)) {
                sendRebootProgress(userPhoneId, 1, cost);
                releaseDevice(userPhoneId);
                return true;
            }

            sendRebootProgress(userPhoneId, 0, cost);

            String screenshotPath = null;
            // getExternalFilesDir with DIRECTORY_DOCUMENTS needs API 19, a context and mounted
            // external storage; otherwise screenshotPath stays null.
            File documents = AppContext.getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? AppContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) : null;
            if (documents != null){
                screenshotPath = documents.getAbsolutePath() + "/screenshots";
            }

            JSONObject main = new JSONObject();
            main.put("userId", userPhoneId);
            main.put("token", params.getString("accessToken"));
            main.put("compressRatio", 0.5);
            main.put("quality", 100);

            JSONArray dev_array = new JSONArray();
            JSONObject device = new JSONObject();
            device.put("userPhoneId", userPhoneId);
            device.put("screenshotPath", screenshotPath + "/" + userPhoneId +".png");
            device.put("address", SpUtils.getIP(userPhoneId));
            device.put("aport", SpUtils.getPort(userPhoneId));
            device.put("deviceId", SpUtils.getBoxId(userPhoneId));

            dev_array.put(device);
            main.put("devices", dev_array);

            // The next check is queued 5 seconds later with the same userPhoneId. A device is
            // checked repeatedly until one of the finishing branches releases it.
            CloudAppClient.connectDevices(main, 20 * 3);
            Message msg = this.handler.obtainMessage(5001);
            msg.what = 5001;
            msg.obj = userPhoneId;
            this.handler.sendMessageDelayed(msg, 5000);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Drops all pending devices, removes queued checks and stops the worker thread regardless of
     * progress. A later onRebootResult starts everything again.
     */
    public synchronized void destroy() {
        Logger.info("RebootHelper", "---- destroy --- ");
        if (this.pendingDevices != null) {
            this.pendingDevices.clear();
            this.pendingDevices = null;
        }

        if (this.handler != null) {
            this.handler.removeMessages(5001);
            this.handler = null;
        }
        if (this.thread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.thread.quitSafely();
            } else {
                this.thread.quit();
            }
            this.thread = null;
        }
    }

    @Override
    public synchronized boolean handleMessage(Message msg) {
        if (msg.what == 5001) {
            Logger.info("RebootHelper", "CHECK_REBOOT doing ...... ");
            checkRebootStatus(msg.obj);
            return false;
        }
        return false;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation happen once.
     */
    private static class Holder {
        private static final RebootHelper INSTANCE = new RebootHelper();
    }

    public synchronized void onRebootResult(Bundle bundle, String result) {
        Logger.info("RebootHelper", "onRebootResult " + result);
        if (TextUtils.isEmpty(result)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(result);
            String code = jsonObject.optString("code");
            String resultMsg = jsonObject.optString("message");

            // Tracking starts only when code is "1" and the message is the success text. Any other
            // result is ignored without a progress message.
            if ("1".equals(code) && "成功".equals(resultMsg)) {
                Logger.info("RebootHelper", " start to detect ... ");
                // The worker is started only for a device to track, so the handler exists when
                // the first check is scheduled.
                ensureWorker();
                if (this.pendingDevices == null) {
                    this.pendingDevices = new HashMap<>();
                }
                String userPhoneId = bundle.getString("userPhoneId");

                // The start time goes into the same bundle under "rebootStartTime", where
                // checkRebootStatus reads it back. A new reboot for the same id replaces the entry
                // and restarts the clock.
                bundle.putLong("rebootStartTime", System.currentTimeMillis());
                this.pendingDevices.put(userPhoneId, bundle);
                sendRebootProgress(userPhoneId, -1, 0);

                if (handler != null) {
                    // Checks carry the interned id, so the ones still queued for an earlier
                    // reboot of this device are found and dropped; only the new chain polls it.
                    if (userPhoneId != null) {
                        userPhoneId = userPhoneId.intern();
                        this.handler.removeMessages(5001, userPhoneId);
                    }
                    Message msg = this.handler.obtainMessage(5001);
                    msg.what = 5001;
                    msg.obj = userPhoneId;
                    // The first check comes 30 seconds after acceptance. Later checks follow every
                    // 5 seconds from checkRebootStatus.
                    this.handler.sendMessageDelayed(msg, 30 * 1000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
