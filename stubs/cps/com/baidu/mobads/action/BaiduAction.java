/*
 * Stand-in for Baidu's conversion-tracking SDK (com.baidu.mobads.action.BaiduAction, an ad-tracking
 * vendor library that no registry serves). Called members only. It sends nothing: each call is
 * recorded, one line a call, in calls, for the host to read.
 */
package com.baidu.mobads.action;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BaiduAction {
    /** Every call received, in order, e.g. "init 12345 key" or "logAction PURCHASE {...}". */
    public static final List<String> calls = new ArrayList<>();

    private BaiduAction() {
    }

    public static void enableClip(boolean enable) {
        calls.add("enableClip " + enable);
    }

    public static void setPrintLog(boolean print) {
        calls.add("setPrintLog " + print);
    }

    public static void init(Context context, long userActionId, String secretKey) {
        calls.add("init " + userActionId + " " + secretKey);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        calls.add("onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions)
                + " " + Arrays.toString(grantResults));
    }

    public static void setPrivacyStatus(int status) {
        calls.add("setPrivacyStatus " + status);
    }

    public static void logAction(String type) {
        calls.add("logAction " + type);
    }

    public static void logAction(String type, JSONObject params) {
        calls.add("logAction " + type + " " + params);
    }
}
