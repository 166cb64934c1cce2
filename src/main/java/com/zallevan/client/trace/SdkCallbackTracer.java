/*
 * Reports SDK callback codes and messages as acsdemo_sdk_cb trace events, at most one every 5
 * seconds. Unlike the other info tracers, it reads identity and package fields from
 * PlayerLauncher's launch bundle instead of taking a bundle from the caller. The static JSON object
 * is reused, so keys from earlier reports stay until they are overwritten.
 */
package com.zallevan.client.trace;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.DeviceUtils;
import com.cylara.utils.Logger;

import org.json.JSONObject;

import ixdevia.sq.sq.launch.PlayerLauncher;

/**
 * 用于收集sdk回调错误码及提示信息
 */
public class SdkCallbackTracer {
    private static volatile SdkCallbackTracer instance = null;
    private final static JSONObject params = new JSONObject();
    private long lastReportTime;

    private SdkCallbackTracer() {

    }

    public static SdkCallbackTracer getInstance() {
        if (instance == null) {
            synchronized (SdkCallbackTracer.class) {
                if (instance == null) {
                    instance = new SdkCallbackTracer();
                }
            }
        }
        return instance;
    }

    public void reportCallback(int code, String message) {
        // The throttle time is updated before the try; if the launch bundle is null, the resulting
        // exception is caught but the window is still used up.
        if (System.currentTimeMillis() - lastReportTime < 5000) {
            return;
        }
        lastReportTime = System.currentTimeMillis();
        try {
            Bundle bundle = PlayerLauncher.getInstance().getBundle2();
            String userId = bundle.getString("userId", "");
            String userPhoneId = bundle.getString("userPhoneId", "");
            if (TextUtils.isEmpty(userId)) {
                userId = DeviceUtils.getUuid();
            }
            params.putOpt("type", "acsdemo_sdk_cb");
            params.putOpt("env", PlayerRequestRouter.getEnv().getValue());
            params.putOpt("memberId", PlayerLauncher.getInstance().getRequest().getMemId());
            params.putOpt("boxid", Utils.getBoxId());
            params.putOpt("uploadPkgName", bundle.getString("pkgName", ""));
            params.putOpt("access_token", bundle.getString("accessToken", ""));
            params.putOpt("address", bundle.getString("address", ""));
            params.putOpt("player_type", PlayerRequestRouter.getPlayerType().toString());
            params.putOpt("uuid", userId);
            params.putOpt("userPhoneId", userPhoneId);
            params.putOpt("code", code);
            params.putOpt("message", message);
            params.putOpt("client_version", CloudAppClient.version());
            // Time since PlayerLauncher.startTime with a unit suffix, e.g. a start of 1,000 and a
            // current time of 3,500 give "2500ms".
            params.putOpt("costTime", (System.currentTimeMillis() - PlayerLauncher.getInstance().startTime) + "ms");
            params.putOpt("@timestamp", System.currentTimeMillis());
            PlayerLauncher.getInstance().uploadTrace(params);
            // 上报内容含 token，日志中只输出类型
            Logger.log("AcsStreamingSdkTracer", "========uploadTrace=========" + params.optString("type"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
