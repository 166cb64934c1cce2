/*
 * Reports the outcome and elapsed time of saving a request token locally, as an
 * sdk_player_token_cache event sent through PlayerLauncher.uploadBehaviorInfo. Fields come from the
 * caller's bundle plus environment, member id and versions. Calls are throttled to one accepted
 * report every 5 seconds; the rest are dropped, not queued. The static JSON object is reused and
 * never cleared, so keys from an earlier report stay until they are overwritten.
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
 * 收集请求token本地保存缓存数据
 */
public class TokenCacheTracer {
    private static volatile TokenCacheTracer instance = null;
    private final static JSONObject params = new JSONObject();
    /**
     * Starts at 0, so the first report always goes through.
     */
    private long lastReportTime;

    private TokenCacheTracer() {

    }

    public static TokenCacheTracer getInstance() {
        if (instance == null) {
            synchronized (TokenCacheTracer.class) {
                if (instance == null) {
                    instance = new TokenCacheTracer();
                }
            }
        }
        return instance;
    }

    /**
     * @param behavior 本地保存结果
     * @param costTime 耗时
     */
    public void reportTokenCache(Bundle bundle, String behavior, String costTime) {
        // Compared with the last accepted call; the new time is stored before the try, so a report
        // that throws still blocks the next 5 seconds.
        if (System.currentTimeMillis() - lastReportTime < 5000) {
            return;
        }
        lastReportTime = System.currentTimeMillis();
        try {
            String userId = bundle.getString("userId", "");
            String userPhoneId = bundle.getString("userPhoneId", "");
            // An empty or missing userId is replaced with the device UUID before it is written as
            // uuid.
            if (TextUtils.isEmpty(userId)) {
                userId = DeviceUtils.getUuid();
            }
            params.putOpt("type", "sdk_player_token_cache");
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
