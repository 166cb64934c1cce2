/*
 * Uploads game performance snapshots through PlayerLauncher.uploadProfileTrace, at most one every 5
 * seconds; snapshots that arrive sooner are lost. AcsTracer.recordSessionStart supplies the
 * package name and uuid. uuid goes straight into the shared static object, while pkgName is kept
 * in a field and copied in at each report.
 */
package com.zallevan.client.trace;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.utils.Utils;

import org.json.JSONObject;

import ixdevia.sq.sq.launch.PlayerLauncher;

/**
 * game 性能数据收集
 */
public class ProfileTracer {
    private static volatile ProfileTracer instance = null;
    private final static JSONObject params = new JSONObject();
    private long lastReportTime;
    private String pkgName;

    private ProfileTracer() {

    }

    public static ProfileTracer getInstance() {
        if (instance == null) {
            synchronized (ProfileTracer.class) {
                if (instance == null) {
                    instance = new ProfileTracer();
                }
            }
        }
        return instance;
    }

    public void setUuid(String uuid) {
        try {
            params.putOpt("uuid", uuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The time is stored before the try, so a failed upload still starts the 5-second window; the
     * profile object is put in as a nested value.
     */
    public void reportProfile(JSONObject profile) {
        if (System.currentTimeMillis() - lastReportTime < 5000) {
            return;
        }
        lastReportTime = System.currentTimeMillis();
        try {
            params.putOpt("type", "strm_profile");
            params.putOpt("env", PlayerRequestRouter.getEnv().getValue());
            params.putOpt("pkg", pkgName);
            params.putOpt("boxid", Utils.getBoxId());
            params.putOpt("profile", profile);
            params.putOpt("session", CloudAppClient.share());
            params.putOpt("@timestamp", System.currentTimeMillis());
            PlayerLauncher.getInstance().uploadProfileTrace(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }
}
