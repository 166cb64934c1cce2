/*
 * Reports game status changes (start, pause, resume, auto stream, open stream, retry) to the
 * status-trace endpoint named in a string resource. Unlike the other tracers, each report builds a
 * new JSON object through buildBaseStatus, so no fields carry over between reports. There is no
 * throttle, so every call uploads. pkgName and uuid come from AcsTracer.recordSessionStart; before
 * that runs they are null and putOpt leaves both keys out.
 */
package com.zallevan.client.trace;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.AppContext;
import com.sq.sdk.zennorio.R;

import org.json.JSONException;
import org.json.JSONObject;

import ixdevia.sq.sq.launch.PlayerLauncher;

/**
 * 游戏状态跟踪
 */
public class StatusTracer {
    private static volatile StatusTracer instance = null;
    private String pkgName;
    private String uuid;

    private StatusTracer() {

    }

    public static StatusTracer getInstance() {
        if (instance == null) {
            synchronized (StatusTracer.class) {
                if (instance == null) {
                    instance = new StatusTracer();
                }
            }
        }
        return instance;
    }

    /**
     * Common fields for every status report; each caller then adds its own status value and extras
     * to the returned object.
     */
    private JSONObject buildBaseStatus() throws JSONException {
        JSONObject params = new JSONObject();
        params.putOpt("type", "strm_status");
        params.putOpt("env", PlayerRequestRouter.getEnv().getValue());
        params.putOpt("pkg", pkgName);
        params.putOpt("boxid", Utils.getBoxId());
        params.putOpt("session", CloudAppClient.share());
        params.putOpt("@timestamp", System.currentTimeMillis());
        params.putOpt("uuid", uuid);
        return params;
    }

    /**
     * Like reportResume and reportStart, this differs only in the status string it adds to the
     * base fields.
     */
    public void reportPause() {
        try {
            JSONObject params = buildBaseStatus();
            params.putOpt("status", "pause");
            PlayerLauncher.getInstance().uploadStatusTrace(AppContext.get().getString(R.string.api_status_trace_upload), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportResume() {
        try {
            JSONObject params = buildBaseStatus();
            params.putOpt("status", "resume");
            PlayerLauncher.getInstance().uploadStatusTrace(AppContext.get().getString(R.string.api_status_trace_upload), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportStart() {
        try {
            JSONObject params = buildBaseStatus();
            params.putOpt("status", "start");
            PlayerLauncher.getInstance().uploadStatusTrace(AppContext.get().getString(R.string.api_status_trace_upload), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setUuid(String uuid) {
        try {
            this.uuid = uuid;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * code and message are added only on failure; a successful call sends just result, retryCount
     * and status "autostream".
     */
    public void reportAutoStream(String code, String message, boolean result, int retryCount) {
        try {
            JSONObject params = buildBaseStatus();
            params.putOpt("result", result);
            params.putOpt("retryCount", retryCount);
            if (!result) {
                params.putOpt("code", code);
                params.putOpt("message", message);
            }
            params.putOpt("status", "autostream");
            PlayerLauncher.getInstance().uploadStatusTrace(AppContext.get().getString(R.string.api_status_trace_upload), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same layout as reportAutoStream, with status "openstream".
     */
    public void reportOpenStream(String code, String message, boolean result, int retryCount) {
        try {
            JSONObject params = buildBaseStatus();
            params.putOpt("result", result);
            params.putOpt("retryCount", retryCount);
            if (!result) {
                params.putOpt("code", code);
                params.putOpt("message", message);
            }
            params.putOpt("status", "openstream");
            PlayerLauncher.getInstance().uploadStatusTrace(AppContext.get().getString(R.string.api_status_trace_upload), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the retry code and count with status "retry" and no result field.
     */
    public void reportRetry(String retryCode, int retryCount) {
        try {
            JSONObject params = buildBaseStatus();
            params.putOpt("status", "retry");
            params.putOpt("retryCode", retryCode);
            params.putOpt("retryCount", retryCount);
            PlayerLauncher.getInstance().uploadStatusTrace(AppContext.get().getString(R.string.api_status_trace_upload), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
