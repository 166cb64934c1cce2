/*
 * Base of the cloud platform's HTTP client. The environment and project id are static, so every
 * request flavour that PlayerRequestRouter holds shares them; the member id and the live request
 * bundle (the session's launch options and, after a start, the device it was given) belong to
 * each request. The platform's base address comes from the environment's string resource, unless
 * the "cloud_api_base" preference names another one.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppEnv;
import com.sq.sdk.zennorio.R;

public abstract class IRequest {
    private static CloudAppEnv env = CloudAppEnv.PRO_CLUSTER;
    private static String projectId = "";
    private String memberId = "";
    private Bundle bundle = new Bundle();

    public static CloudAppEnv getEnv() {
        return env;
    }

    public static void setEnv(CloudAppEnv cloudAppEnv) {
        env = cloudAppEnv;
    }

    public static String getProjectId() {
        return projectId;
    }

    public static void setProjectId(String id) {
        projectId = id;
    }

    public String getMemId() {
        return memberId;
    }

    public void setMemberId(String id) {
        memberId = id;
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * The given bundle becomes the live request bundle itself, so later changes by either side are
     * seen by both.
     */
    public void putBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    protected static String getBaseUrl(Context context) {
        String base = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("cloud_api_base", "");
        if (!TextUtils.isEmpty(base)) {
            return base;
        }
        return context.getString(env == CloudAppEnv.PRO ? R.string.api_base_pro : R.string.api_base_pro_cluster);
    }
}
