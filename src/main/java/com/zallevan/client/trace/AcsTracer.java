/*
 * Builds one streaming-session record in a single static JSON object and uploads it when the
 * session ends. recordSessionStart empties the object and fills in identity, device and
 * environment fields. The other record and set methods add timestamps, counters and details as the
 * session goes on. recordResult works out the exit fields and the duration, then uploadTrace hands
 * the object to PlayerLauncher. The object is static and is never replaced, so every call between a
 * start and a result writes into the same record, and any field set before recordSessionStart is
 * wiped by it.
 */
package com.zallevan.client.trace;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.DeviceUtils;
import com.cylara.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import ixdevia.sq.sq.launch.PlayerLauncher;

/**
 * 串流全流程跟踪
 */
public class AcsTracer {
    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile AcsTracer instance = null;
    /**
     * The one session record that every method writes to; being static and final, it lasts for the
     * process and is emptied in place rather than replaced.
     */
    private final static JSONObject params = new JSONObject();
    /**
     * Gives readable wall-clock stamps down to milliseconds; the epoch-millisecond fields stored
     * beside some of them are the ones used for arithmetic.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    private AcsTracer() {

    }

    /**
     * Double-checked locking: once the instance exists, the outer check skips the lock, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static AcsTracer getInstance() {
        if (instance == null) {
            synchronized (AcsTracer.class) {
                if (instance == null) {
                    instance = new AcsTracer();
                }
            }
        }
        return instance;
    }

    /**
     * Takes a fresh key iterator after each removal and stops when none is left, so the object
     * ends up empty; an exception is printed and leaves the remaining keys in place.
     */
    private void clearParams() {
        try {
            while (params.keys().hasNext()) {
                params.remove(params.keys().next());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String getTimeString() {
        return dateFormat.format(new Date());
    }

    /**
     * Stamps upload time in epoch milliseconds and passes the shared object itself to
     * PlayerLauncher; only recordResult calls this, so one upload happens per result.
     */
    private void uploadTrace() {
        try {
            params.putOpt("@timestamp", System.currentTimeMillis());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // 上报内容含 token，日志中只输出类型
        Logger.log("AcsTracer", "========uploadTrace=========" + params.optString("type"));
        PlayerLauncher.getInstance().uploadTrace(params);
    }

    /**
     * Like recordJoinQueue, recordQueueTurn and recordRefusedTurn, this stores a formatted time
     * under a fixed key, so calling it again overwrites the earlier stamp.
     */
    public void recordCheckQueueToken() {
        try {
            params.putOpt("checkQueueToken", getTimeString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With org.json putOpt, a null message adds nothing and leaves any earlier rtsa_err_msg in
     * place.
     */
    public void setRtsaErrorMessage(String message){
        try {
            params.putOpt("rtsa_err_msg", message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void recordJoinQueue() {
        try {
            params.putOpt("joinQueue", getTimeString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void recordQueueTurn() {
        try {
            params.putOpt("queueTurn", getTimeString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must run first in a session, because it clears everything recorded before it. A missing or
     * empty userId falls back to the device UUID, and that same value goes to the uuid field and
     * to ProfileTracer and StatusTracer, so their reports carry the same identity and package.
     */
    public void recordSessionStart(Bundle bundle) {
        // Clearing has to come before the puts; otherwise pause and resume arrays, timestamps and
        // results from the previous session would go up with this one.
        clearParams();
        try {
            String userId = bundle.getString("userId", "");
            if (TextUtils.isEmpty(userId)) {
                userId = DeviceUtils.getUuid();
            }
            params.putOpt("type", "strm_session_stats");
            params.putOpt("env", PlayerRequestRouter.getEnv().getValue());
            params.putOpt("startime", System.currentTimeMillis());
            String pkgName = bundle.getString("pkgName", "");
            params.putOpt("pkg", pkgName);
            ProfileTracer.getInstance().setPkgName(pkgName);
            ProfileTracer.getInstance().setUuid(userId);
            StatusTracer.getInstance().setPkgName(pkgName);
            StatusTracer.getInstance().setUuid(userId);
            // Starts empty; recordPlaying replaces it with the box id, so an empty boxid in
            // an upload means playback never started.
            params.putOpt("boxid", "");
            // useQueue defaults to true when the bundle lacks it.
            params.putOpt("use_queue", bundle.getBoolean("useQueue", true));
            params.putOpt("access_token", bundle.getString("accessToken", ""));
            params.putOpt("uuid", userId);
            // Has no default, so an absent userPhoneId is null and putOpt leaves the key out.
            params.putOpt("userPhoneId", bundle.getString("userPhoneId"));
            params.putOpt("model", Build.MODEL);
            params.putOpt("hardware", Build.HARDWARE);
            params.putOpt("manufacturer", Build.MANUFACTURER);
            params.putOpt("client_version", CloudAppClient.version());
            params.putOpt("player_type", PlayerRequestRouter.getPlayerType().toString());
            // Stays false unless recordPlaying runs, so a session that ends before playback
            // uploads as unsuccessful.
            params.putOpt("success", false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void recordRefusedTurn() {
        try {
            params.putOpt("refusedTurn", getTimeString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * playing_time is for reading; playingTime is the epoch value that recordResult reads and then
     * removes to compute duration.
     */
    public void recordPlaying() {
        try {
            params.putOpt("playing_time", getTimeString());
            params.putOpt("playingTime", System.currentTimeMillis());
            params.putOpt("success", true);
            params.putOpt("boxid", Utils.getBoxId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds three single-key objects per call, not one combined object. For example, two resumes
     * give six entries: flow, formatted time, epoch time, flow, formatted time, epoch time. The
     * array is created once and stored before it is filled; later puts change that stored array.
     */
    public void recordResume(int resumeFlow) {
        try {
            JSONArray jsonArray = params.optJSONArray("resume_streaming");
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                params.putOpt("resume_streaming", jsonArray);
            }
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.putOpt("resumeFlow", resumeFlow);
            jsonArray.put(jsonObject1);
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("resume_time", getTimeString());
            jsonArray.put(jsonObject);
            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.putOpt("resumeTime", System.currentTimeMillis());
            jsonArray.put(jsonObject2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same layout as recordResume: flow, formatted time and epoch time are appended as three
     * separate objects per pause.
     */
    public void recordPause(int pauseFlow) {
        try {
            JSONArray jsonArray = params.optJSONArray("pause_streaming");
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                params.putOpt("pause_streaming", jsonArray);
            }
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.putOpt("pauseFlow", pauseFlow);
            jsonArray.put(jsonObject1);
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("pause_time", getTimeString());
            jsonArray.put(jsonObject);
            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.putOpt("pauseTime", System.currentTimeMillis());
            jsonArray.put(jsonObject2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setTrackId(int trackId) {

        try {
            params.putOpt("track_id", trackId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A missing ctime is read as 0, while missing string keys read as null and are left out by
     * putOpt.
     */
    public void setRtsaInfo(Bundle bundle) {
        try {
            params.putOpt("rtsaAppId", bundle.getString("rtsaAppId"));
            params.putOpt("rtsaRoomId", bundle.getString("rtsaRoomId"));
            params.putOpt("rtsaUserId", bundle.getString("rtsaUserId"));
            params.putOpt("ctime", bundle.getLong("ctime"));
            params.putOpt("rtsaToken", bundle.getString("rtsaToken"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the exit fields and uploads the record. Duration is whole seconds since playingTime:
     * a start of 1,000,000 and an end of 1,095,500 give 95. If playback never started, or a second
     * call comes after playingTime was removed, duration is 0.
     */
    public void recordResult(int result_code, String resultMessage) {
        try {
            params.putOpt("exittime", System.currentTimeMillis());
            params.putOpt("result_code", result_code);
            params.putOpt("result_message", resultMessage);
            // 这几个结果码不算异常退出
            params.putOpt("exception", (result_code != 5021008
                    && result_code != 5021007 && result_code != 5021006));
            long start = params.optLong("playingTime", 0);
            // Removed so the upload carries only the computed duration and not the raw playing
            // timestamp.
            params.remove("playingTime");
            int duration = start > 0 ? (int) ((System.currentTimeMillis() - start) / 1000) : 0;
            params.putOpt("duration", duration);
            uploadTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Formats as width x height, e.g. 1920 and 1080 give "1920x1080"; setResolution uses the same
     * format under a separate key.
     */
    public void setResolutionApi(int width, int height) {
        try {
            params.putOpt("resolutionAPI", String.format("%sx%s", width, height));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the enum's lowercase string rather than its name; a null status throws inside the try
     * and leaves last_status unchanged.
     */
    public void setLastStatus(QueueTraceStatus status) {

        try {
            params.putOpt("last_status", status.value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setHangUpTimeResult(boolean value) {
        try {
            params.putOpt("hangUpTimeResult", value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setResolution(int width, int height) {
        try {
            params.putOpt("resolution", String.format("%sx%s", width, height));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setAutoStreamBoxId(String boxId) {
        try {
            params.putOpt("autoStreamBoxId", boxId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setQueueToken(Bundle bundle) {
        try {
            params.putOpt("queue_token", bundle.getString("queueToken", ""));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps everything from the first "t=" to the end of the string, e.g. "path?a=1&t=9&b=2"
     * becomes "t=9&b=2"; when there is no "t=", a fixed note is stored instead.
     */
    public void setRequestParams(String urlString) {
        try {
            String t_identify = "t=";
            int indexOfT = TextUtils.isEmpty(urlString) ? -1 : urlString.indexOf(t_identify);
            if (-1 != indexOfT) {
                urlString = urlString.substring(indexOfT);
                params.putOpt("request_params", urlString);
            } else {
                params.putOpt("request_params", " t not found or url is empty");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setRequestPath(String path) {
        try {
            params.putOpt("request_path", path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setHangUpTime(int hangUpTime) {
        try {
            params.putOpt("hangUpTime", hangUpTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setIdleTime(int idleTime) {
        try {
            params.putOpt("idleTime", idleTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOriginalCode(int code) {

        try {
            params.putOpt("original_code", code);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Values written to last_status by setLastStatus; each constant carries the string that is
     * uploaded.
     */
    public enum QueueTraceStatus {

        START("start"),
        QUEUING("queuing"),
        QUEUE_TURN("queue_turn"),
        QUIT_QUEUE("quit_queue"),
        STREAMING("streaming");

        private String value;

        QueueTraceStatus(String status) {

            this.value = status;
        }
    }
}
