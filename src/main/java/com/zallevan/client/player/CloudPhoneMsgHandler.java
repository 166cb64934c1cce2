/*
 * The screenshot channel to the user's cloud devices. sendInputMessage connects to each device of
 * {userId, token, compressRatio, quality, devices:[{userPhoneId, screenshotPath, address, aport,
 * deviceId}]} over a WebSocket, ws(s)://address:aport/screenshot (TLS with the engine's key store
 * while the screenShotTls preference is on), and asks it for a screenshot every interval seconds:
 * {"action":"screenshot","compressRatio","quality"}. The device answers with the image as a binary
 * frame, which is written to the device's screenshotPath and reported as "userPhoneId,path"
 * (message 30009, onScreenshotUpdate), or with {"action":"screenshot","result":"auth_failed"|...}:
 * an auth failure is reported as 30013 (onScreenshotAuthFailed), anything else and a lost
 * connection as 30012 (onScreenshotFailed). setFlag pauses (0) or resumes (1) one device's
 * screenshots; stop closes every channel.
 */
package com.zallevan.client.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.cylara.acsdk.adapter.JniNative;
import com.cylara.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ixdevia.player.SdkContext;
import sdk.player.channel.wss.WssConnection;

public final class CloudPhoneMsgHandler {
    private static final String TAG = "CloudPhoneMsgHandler";
    private static final CloudPhoneMsgHandler instance = new CloudPhoneMsgHandler();

    /**
     * Keyed by userPhoneId. The map is concurrent because onClose, setFlag and isDeviceConnected
     * read or change it outside the synchronized methods.
     */
    private final Map<String, DeviceChannel> channels = new ConcurrentHashMap<>();
    private volatile boolean running;
    /**
     * thread and handler exist only between start and stop; stop nulls them, which is why
     * scheduleNext copies handler into a local first.
     */
    private HandlerThread thread;
    private Handler handler;

    private CloudPhoneMsgHandler() {
    }

    public static CloudPhoneMsgHandler getInstance() {
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isDeviceConnected(String userPhoneId) {
        DeviceChannel channel = TextUtils.isEmpty(userPhoneId) ? null : channels.get(userPhoneId);
        return channel != null && channel.isConnected();
    }

    /**
     * Calling start again while running does nothing. sendInputMessage calls it, so callers need
     * not.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
        running = true;
    }

    public synchronized void stop() {
        running = false;
        for (DeviceChannel channel : channels.values()) {
            // stopped is set before close, so the close reports no "disconnected" failure and no
            // further request is scheduled.
            channel.stopped = true;
            channel.close(200L);
        }
        // Clearing here is needed because onClose removes a channel only while it is still the
        // mapped one.
        channels.clear();
        if (thread != null) {
            // Quitting the looper drops every pending scheduled request.
            thread.quit();
            thread = null;
            handler = null;
        }
    }

    /**
     * Connects to every listed device not connected yet; the devices already connected get the
     * new interval and request settings.
     */
    public synchronized void sendInputMessage(JSONObject input, int intervalSec) {
        start();
        JSONArray devices = input.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            String userPhoneId = device.optString("userPhoneId");
            // A device without an id or an address is skipped, with no report to the app.
            if (TextUtils.isEmpty(userPhoneId) || TextUtils.isEmpty(device.optString("address"))) {
                continue;
            }
            DeviceChannel channel = channels.get(userPhoneId);
            // Only a live channel is reconfigured in place. One that exists but is disconnected is
            // replaced, and its later onClose cannot remove the replacement.
            if (channel != null && channel.isConnected()) {
                channel.configure(input, device, intervalSec);
                continue;
            }
            channel = new DeviceChannel(userPhoneId);
            // The channel is configured before it connects, so request is set by the time onStart
            // sends it.
            channel.configure(input, device, intervalSec);
            channels.put(userPhoneId, channel);
            // The preference is read only for new connections; live channels keep their scheme.
            boolean tls = SdkContext.getPrefs().getBoolean("screenShotTls", false);
            if (tls) {
                channel.setCertificate(JniNative.getKeyStore(), null);
            }
            Map<String, String> params = new HashMap<>();
            params.put("userId", input.optString("userId"));
            params.put("token", input.optString("token"));
            params.put("userPhoneId", userPhoneId);
            params.put("deviceId", device.optString("deviceId"));
            channel.connect(String.format("%s://%s:%s/screenshot", tls ? "wss" : "ws",
                    device.optString("address"), device.optString("aport")), params);
        }
    }

    public void setFlag(int flag, String userPhoneId) {
        DeviceChannel channel = TextUtils.isEmpty(userPhoneId) ? null : channels.get(userPhoneId);
        if (channel != null) {
            // Flag 0 pauses; any other value resumes and asks for a screenshot at once. An unknown
            // userPhoneId is ignored.
            channel.paused = flag == 0;
            if (!channel.paused) {
                channel.request();
            }
        }
    }

    /**
     * One WebSocket per device. It is also the Runnable posted for the next request, so
     * removeCallbacks(this) keeps at most one request pending per channel.
     */
    private final class DeviceChannel extends WssConnection implements Runnable {
        final String userPhoneId;
        volatile String screenshotPath;
        volatile long intervalMs;
        volatile JSONObject request;
        volatile boolean paused;
        volatile boolean stopped;

        DeviceChannel(String userPhoneId) {
            super(TAG);
            this.userPhoneId = userPhoneId;
        }

        void configure(JSONObject input, JSONObject device, int intervalSec) {
            screenshotPath = device.optString("screenshotPath");
            // Intervals below one second are raised to one: intervalSec 0 gives 1000 ms, 5 gives
            // 5000 ms.
            intervalMs = Math.max(1, intervalSec) * 1000L;
            try {
                // The defaults are a compressRatio of 0.5 and a quality of 100 when the input
                // lacks them.
                request = new JSONObject().put("action", "screenshot")
                        .put("compressRatio", input.optDouble("compressRatio", 0.5))
                        .put("quality", input.optInt("quality", 100));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        void request() {
            // Nothing is scheduled here; the next request is scheduled only when a reply arrives.
            // A request skipped while paused therefore ends the cycle until setFlag resumes it.
            if (!paused && !stopped && isConnected()) {
                send(request.toString());
            }
        }

        @Override
        public void run() {
            request();
        }

        private void scheduleNext() {
            Handler h = handler;
            if (h != null && !stopped) {
                h.removeCallbacks(this);
                h.postDelayed(this, intervalMs);
            }
        }

        @Override
        protected void onStart() {
            // Opening the connection sends the first request, which starts the reply-driven cycle.
            request();
        }

        @Override
        protected void onBinary(ByteBuffer bytes) {
            try {
                File file = new File(screenshotPath);
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // Only the remaining bytes are written. Any exception, including one from a
                    // buffer that has no accessible array, lands in the catch and is reported as
                    // "write_failed".
                    out.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
                }
                CallbackDispatcher.postScreenshotUpdate(userPhoneId + "," + screenshotPath);
            } catch (Exception e) {
                Logger.error(TAG, "screenshot write failed: " + e);
                CallbackDispatcher.postScreenshotFailed(error("write_failed", e.toString()));
            }
            // The next request is scheduled after a written image and after a failed write alike.
            scheduleNext();
        }

        @Override
        protected void onMessage(JSONObject obj) {
            String result = obj.optString("result");
            // An auth failure stops the channel for good: no more requests, and no "disconnected"
            // report when it closes.
            if ("auth_failed".equals(result)) {
                stopped = true;
                CallbackDispatcher.postScreenshotAuthFailed(error(result, obj.optString("message")));
                close(200L);
            } else if (!TextUtils.isEmpty(result)) {
                CallbackDispatcher.postScreenshotFailed(error(result, obj.optString("message")));
                scheduleNext();
            }
        }

        @Override
        protected void onClose(int code, String reason) {
            // The two-argument remove leaves a replacement channel under the same id in place.
            channels.remove(userPhoneId, this);
            if (!stopped) {
                CallbackDispatcher.postScreenshotFailed(error("disconnected", reason));
            }
        }

        /**
         * Builds the failure payload: userPhoneId, result, message and timestamp. If building the
         * JSON fails, the bare userPhoneId is returned instead.
         */
        private String error(String result, String message) {
            try {
                return new JSONObject().put("userPhoneId", userPhoneId).put("result", result)
                        .put("message", message).put("timestamp", System.currentTimeMillis()).toString();
            } catch (Exception e) {
                return userPhoneId;
            }
        }
    }
}
