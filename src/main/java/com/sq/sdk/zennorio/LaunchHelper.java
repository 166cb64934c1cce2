/*
 * Opens a cloud device for CloudSdk. With StartConfig.isUseDefaultUI the client opens its own
 * player screen (AcsPlayerActivity, through the launch Bundle's fastLaunch); otherwise
 * CloudPlayerActivity opens with the Bundle as extras and the "method" extra it switches on:
 * "share" for a shared device, else "start" (a queued start is a start whose useQueue makes the
 * client queue; the screen's "join" is kept for share-link joins). The last launch is kept, so
 * that the player screen can switch to another device or be restarted.
 */
package com.sq.sdk.zennorio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zallevan.client.api.CloudAppClient;
import com.sq.sdk.zennorio.ui.CloudPlayerActivity;
import com.sq.sdk.zennorio.widget.helper.ViewHelper;

import org.json.JSONObject;

public final class LaunchHelper {
    private static final String TAG = "LaunchHelper";
    private static String sScreenshotDir;
    private static Bundle sLastBundle;
    private static String sLastMethod;

    public static void init(String screenshotDir) {
        sScreenshotDir = screenshotDir;
    }

    /**
     * method is "start", "join" (start with the queue) or "share". Returns false without a
     * config.
     */
    public static boolean startCloudPhone(Context context, StartConfig config, Bundle bundle, String screenshotDir, String method) {
        if (context == null || config == null || bundle == null) {
            return false;
        }
        if (screenshotDir != null) {
            sScreenshotDir = screenshotDir;
        }
        sLastBundle = new Bundle(bundle);
        sLastMethod = method;
        if (config.isUseDefaultUI()) {
            Log.d(TAG, "startCloudPhone default ui " + method);
            if ("share".equals(method)) {
                return CloudAppClient.openSharedDevice(null, bundle);
            }
            return CloudAppClient.start(null, bundle);
        }
        Log.d(TAG, "startCloudPhone customize ui " + method);
        Intent intent = new Intent(context, CloudPlayerActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtras(bundle);
        intent.putExtra("method", "share".equals(method) ? "share" : "start");
        context.startActivity(intent);
        return true;
    }

    /**
     * Leaves the current player screen for the config's device at position: the screen is told
     * through a click on R.id.sq_cloudplay_ctrl_switch_device_clicked (it closes), the session
     * stops, and the last launch starts again with the new position and device id.
     */
    public static void actionChangeDevice(Context context, StartConfig config, int position, View.OnClickListener listener) {
        if (config == null) {
            return;
        }
        config.setDevicePosition(position);
        if (context instanceof Activity) {
            ViewHelper.showTransferDeviceLoadingView((Activity) context);
        }
        clickSwitchDevice(context, listener);
        CloudAppClient.stop();
        if (sLastBundle == null) {
            return;
        }
        Bundle bundle = new Bundle(sLastBundle);
        bundle.putInt("position", position);
        bundle.putString("userPhoneId", config.getUserPhoneId());
        startCloudPhone(context, config, bundle, sScreenshotDir, sLastMethod);
    }

    /**
     * For an expired token (5021002) with isEnableAuoRefreshToken: the host hears onFailureConnect
     * with that status, so that it fetches a new token and starts again, and the screen closes.
     */
    public static void actionReStartDevice(Context context, StartConfig config, View.OnClickListener listener) {
        if (config == null) {
            return;
        }
        if (config.getListener() != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("action", "onFailureConnect");
                json.put("status", 5021002);
                json.put("message", "token expired");
                config.getListener().onMessage(400, json.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        clickSwitchDevice(context, listener);
    }

    private static void clickSwitchDevice(Context context, View.OnClickListener listener) {
        if (listener != null) {
            View view = new View(context);
            view.setId(R.id.sq_cloudplay_ctrl_switch_device_clicked);
            listener.onClick(view);
        }
    }
}
