/*
 * Uploads two kinds of info event through PlayerLauncher.uploadBehaviorInfo: a service alert message, and a
 * player-behaviour record built from a caller's bundle. Both kinds share one static JSON object
 * and one lastReportTime. A call made within 5 seconds of any earlier accepted call, of either
 * kind, is dropped, and keys written by one kind stay in the object and are sent with later
 * reports of the other. Alerts take the member id from setMemberId, while behaviour reports read
 * it from PlayerLauncher.
 */
package com.zallevan.client.trace;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.DeviceUtils;

import org.json.JSONObject;

import ixdevia.sq.sq.launch.PlayerLauncher;

/**
 * 串流服务系统性日志上报
 */
public class ServiceAlertTracer {
    private static volatile ServiceAlertTracer instance = null;
    /**
     * Never cleared, so fields such as access_token or cost_time from a behaviour report are still
     * present when a later alert is uploaded.
     */
    private final static JSONObject params = new JSONObject();
    /**
     * Starts at 0, so the first report always passes the 5-second check.
     */
    private long lastReportTime;
    private String memberId;

    private ServiceAlertTracer() {

    }

    public static ServiceAlertTracer getInstance() {
        if (instance == null) {
            synchronized (ServiceAlertTracer.class) {
                if (instance == null) {
                    instance = new ServiceAlertTracer();
                }
            }
        }
        return instance;
    }

    /**
     * Throttle: after an accepted call at 10,000 ms, a call at 14,999 is dropped and one at 15,000
     * goes through. The time is recorded before the try, so a report that fails still uses up the
     * window.
     */
    public void reportServiceAlert(String message) {
        if (System.currentTimeMillis() - lastReportTime < 5000) {
            return;
        }
        lastReportTime = System.currentTimeMillis();
        try {
            params.putOpt("type", "service_info_alert");
            params.putOpt("env", PlayerRequestRouter.getEnv().getValue());
            // If setMemberId was never called, memberId is null and putOpt leaves out the key, or
            // leaves an earlier value in place.
            params.putOpt("memberId", memberId);
            params.putOpt("boxid", Utils.getBoxId());
            params.putOpt("message", message);
            params.putOpt("client_version", CloudAppClient.version());
            params.putOpt("@timestamp", System.currentTimeMillis());
            PlayerLauncher.getInstance().uploadBehaviorInfo(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    /**
     * Shares the same throttle as reportServiceAlert; an empty or missing userId falls back to the
     * device UUID.
     */
    public void reportPlayerBehavior(Bundle bundle, String behavior, String costTime) {
        if (System.currentTimeMillis() - lastReportTime < 5000) {
            return;
        }
        lastReportTime = System.currentTimeMillis();
        try {
            String userId = bundle.getString("userId", "");
            String userPhoneId = bundle.getString("userPhoneId", "");
            if (TextUtils.isEmpty(userId)) {
                userId = DeviceUtils.getUuid();
            }
            params.putOpt("type", "sdk_player_behavior_info");
            params.putOpt("env", PlayerRequestRouter.getEnv().getValue());
            params.putOpt("memberId", PlayerLauncher.getInstance().getRequest().getMemId());
            params.putOpt("boxid", Utils.getBoxId());
            params.putOpt("uploadPkgName", bundle.getString("pkgName", ""));
            params.putOpt("access_token", bundle.getString("accessToken", ""));
            params.putOpt("address", bundle.getString("address", ""));
            params.putOpt("player_type", PlayerRequestRouter.getPlayerType().toString());
            params.putOpt("uuid", userId);
            params.putOpt("userPhoneId", userPhoneId);
            params.putOpt("message", behavior);
            params.putOpt("cost_time", costTime);
            params.putOpt("client_version", CloudAppClient.version());
            params.putOpt("@timestamp", System.currentTimeMillis());
            PlayerLauncher.getInstance().uploadBehaviorInfo(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
