/*
 * Entry point for one-off HTTP calls: each method names an IRequestV2 method by string and hands
 * it, with the caller's bundle and listener, to a new HttpRequestTask that invokes it by
 * reflection on the router's current request. Most calls run once; requestScreenshot and
 * setAFKTime start a retry counter so the task repeats while the response carries no data. Results
 * reach the listener through onSuccess or onError from the task's callbacks.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.AppContext;

public final class HttpRequester {
    /**
     * The string must match a public IRequestV2 method taking (Context, Bundle) exactly, because
     * the task looks it up by name; a mismatch surfaces as an exception inside the task.
     */
    public static void queryConfigInfo(Bundle bundle, IRequestListener listener) {
        startRequest(AppContext.getContext(), "queryConfigInfo", bundle, listener);
    }

    public static void getDeviceList(Bundle bundle, IRequestListener listener) {
        startRequest(AppContext.getContext(), "deviceList", bundle, listener);
    }

    public static void deviceRecycle(Bundle bundle, IRequestListener listener) {
        startRequest(AppContext.getContext(), "deviceRecycle", bundle, listener);
    }

    public static void roomRightRefresh(Bundle bundle, IRequestListener listener) {
        startRequest(AppContext.getContext(), "roomRightRefresh", bundle, listener);
    }

    public static void deviceRenewal(Bundle bundle, IRequestListener listener) {
        startRequest(AppContext.getContext(), "deviceRenewal", bundle, listener);
    }

    public static void freezeDevice(Bundle bundle, IRequestListener listener) {
        startRequest(AppContext.getContext(), "deviceFreeze", bundle, listener);
    }

    public static void distributeDevice(Bundle bundle, IRequestListener listener) {
        startRequest(AppContext.getContext(), "deviceDistribute", bundle, listener);
    }

    public static void getUserPhoneIp(Bundle bundle, IRequestListener listener) {
        startRequest(AppContext.getContext(), "getUserPhoneIP", bundle, listener);
    }

    public static void getServiceAlertInfo(Bundle bundle, IRequestListener listener) {
        startRequest(AppContext.getContext(), "getServiceAlertInfo", bundle, listener);
    }

    /**
     * A value of -1 selects the defaults of 60 and 1000 ms. Starting at count 0 and retrying while
     * the count is at most the limit, the default allows up to 61 attempts with about 60 seconds
     * of waiting.
     */
    public static void requestScreenshot(Bundle bundle, IRequestListener listener, int maxcount, long onceWaitTime) {
        int loop = -1 == maxcount ? 60 : maxcount;
        long waitTime = -1 == onceWaitTime ? 1000L : onceWaitTime;
        startRequestTask(AppContext.getContext(), "getScreenshot", bundle, listener, 0, loop, waitTime);
    }

    public static void notifyScreenshot(Bundle bundle, IRequestListener listener) {
        startRequest(AppContext.getContext(), "notifyScreenshot", bundle, listener);
    }

    public static void notifyScreenshotWithDeviceId(Bundle bundle, IRequestListener listener) {
        startRequest(AppContext.getContext(), "notifyScreenshotWithDeviceId", bundle, listener);
    }

    public static void setAFKTime(Bundle bundle, IRequestListener listener) {
        // Count 0 with limit 3 allows up to four attempts, 500 ms apart, while the response data
        // stays empty.
        startRequestTask(AppContext.getContext(), "setAFKTime", bundle, listener, 0, 3, 500L);
    }

    /**
     * An unmatched or null type leaves method empty and returns without starting a task or calling
     * the listener.
     */
    public static void requestShareApi(CloudShareApiType type, Bundle bundle, IRequestListener listener) {
        String method = "";
        if (type == CloudShareApiType.SHARE_API_TYPE_AVAILABLE_DEVICES) {
            method = "getAvailableDevices";
        } else if (type == CloudShareApiType.SHARE_API_TYPE_DEVICE_SHARING_LIST) {
            method = "getDevicesShareList";
        } else if (type == CloudShareApiType.SHARE_API_TYPE_CHECK_RECONNECT) {
            method = "getShareDevicesReconnect";
        } else if (type == CloudShareApiType.SHARE_API_TYPE_CREATE_SHARE) {
            method = "createShare";
        } else if (type == CloudShareApiType.SHARE_API_TYPE_BE_SHARED) {
            method = "getShearedDevices";
        } else if (type == CloudShareApiType.SHARE_API_TYPE_SHARING_LIST) {
            method = "getSharingDevices";
        } else if (type == CloudShareApiType.SHARE_API_TYPE_END_SHARE) {
            method = "finishShare";
        }
        if (TextUtils.isEmpty(method)) {
            return;
        }
        startRequest(AppContext.getContext(), method, bundle, listener);
    }

    public static void roomRightGrant(Bundle bundle, IRequestListener listener) {
        startRequest(AppContext.getContext(), "roomRightGrant", bundle, listener);
    }

    public static void getInstallBlackList(Bundle bundle, IRequestListener listener) {
        startRequest(AppContext.getContext(), "getInstallBlackList", bundle, listener);
    }

    public static final void putBundleToRequest(Bundle bundle) {
        PlayerRequestRouter.getCurrentRequest().putBundle(bundle);
    }

    private static void startRequest(Context context, String methodName, Bundle bundle, IRequestListener listener) {
        // Count -1 disables retrying in the task, so the call runs once and the limit and wait
        // values are not used.
        startRequestTask(context, methodName, bundle, listener, -1, 0, 1000L);
    }

    static void startRequestTask(Context context, String methodName, Bundle bundle, IRequestListener listener, int count, int maxcount, long onceWaitTime) {
        // The secret key is set from the bundle before every task, retries included since they
        // come back through here; a bundle without secretKey passes null.
        Utils.setSecretKey(bundle.getString("secretKey"));
        new HttpRequestTask(methodName, count, maxcount, onceWaitTime, context, bundle, listener).execute();
    }
}
