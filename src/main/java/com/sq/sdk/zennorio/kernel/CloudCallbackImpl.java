/*
 * Receives lifecycle events from the CloudAppClient cloud session and forwards selected ones to
 * the SDK listener as JSON messages. setStartConfig or setCloudSdkListener must run before events
 * arrive, since makeCallbackMessage drops every message while no listener is set. Failure,
 * termination and reboot failure stop the client where needed and reset CloudPlayerActivity;
 * screenshot events go to the CloudSdk singleton instead of the listener. Most other callbacks
 * ignore their event.
 */
package com.sq.sdk.zennorio.kernel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.sq.sdk.zennorio.CloudSdk;
import com.sq.sdk.zennorio.ICloudSdkListener;
import com.sq.sdk.zennorio.Log;
import com.sq.sdk.zennorio.StartConfig;
import com.sq.sdk.zennorio.ui.CloudPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudCallbackImpl implements CloudAppClient.Callback {

    private static final String TAG = "SQCloudCallback";
    /**
     * Cast to Activity in onOrientationChange, so it must be the hosting Activity or that callback
     * throws ClassCastException.
     */
    private Context mContext;

    // 设置 ICloudSdkListener
    private StartConfig mStartConfig;
    private ICloudSdkListener mCloudSdkListener;

    public CloudCallbackImpl(Context context) {
        this.mContext = context;
    }

    /**
     * Also replaces the listener with the config's own; a null config keeps the current listener
     * but clears mStartConfig, which silences onSuccess.
     */
    public void setStartConfig(StartConfig startConfig){
        this.mStartConfig = startConfig;
        if (startConfig != null){
            setCloudSdkListener(startConfig.getListener());
        }
    }

    public void setCloudSdkListener(ICloudSdkListener listener){
        mCloudSdkListener = listener;
    }

    @Override
    public void onSuccess() {
        Log.d(TAG, "====onSuccess device====" + CloudAppClient.getDeviceId());

        // Success is reported only when a start config is set, unlike failure and termination,
        // which report whenever a listener exists.
        if (mStartConfig != null){
            makeCallbackMessage("onLaunchSuccess",0, "start success");
        }
    }

    @Override
    public void onFailure(int errCode, String errMsg) {
        Log.d(TAG, "onFailure code = " + errCode + ", message = " + errMsg);
        // The client is stopped before the listener hears of the failure, and the player state is
        // reset last.
        CloudAppClient.stop();
        makeCallbackMessage("onFailureConnect", errCode, errMsg);

        CloudPlayerActivity.reset();
    }

    @Override
    public void onTerminated() {
        Log.d(TAG, "onTerminated");
        CloudAppClient.stop();
        makeCallbackMessage("onTerminal", 0, "");
        CloudPlayerActivity.reset();
    }

    @Override
    public void onAcquireCtrl(String msg) {

    }

    @Override
    public void onHttpResponse(String msg) {

    }

    @Override
    public void onPermissionRequest(String msg) {

    }

    @Override
    public void onPermissionResult(String msg) {

    }

    @Override
    public void onMenuOnClick(Activity activity, int code) {
        Log.d(TAG, String.format("menu code is %s  ", code));
    }

    @Override
    public void onPayment(Activity activity, String s) {

    }

    @Override
    public void onExitConfirm() {

    }

    @Override
    public void onExpiredTick(Activity activity, long l) {

    }

    @Override
    public void onExtMessageReceived(Activity activity, String extraMessage) {

    }

    @Override
    public void onOrientationChange(int orientation) {
        // The value goes straight to setRequestedOrientation, so it must be an ActivityInfo screen
        // orientation constant.
        Log.d(TAG, String.format(" onOrientationChange  orientation = %s ", orientation));

        ((Activity) mContext).setRequestedOrientation(orientation);
    }

    @Override
    public void onUserIdle() {

    }

    @Override
    public void onSlotsInfo(String slots) {

    }

    @Override
    public void onRebootSuccess() {

    }

    @Override
    public void onRebootFailed(String msg) {
        // Only resets the player; no message reaches the listener for a reboot failure.
        CloudPlayerActivity.reset();
    }

    @Override
    public void onRestoreFilesDownloadComplete(String restoreFiles) {

    }

    @Override
    public void onRestoreFilesDownloadFailure(Bundle bundle, String code, String message) {

    }

    @Override
    public void onProfileReceived(String rttInfo) {

    }

    @Override
    public void onScreenshotUpdate(String deviceId, String path) {
        Log.d(TAG, "onScreenshotUpdate  " + deviceId + ", path = " + path);
        // Both values must be non-empty; otherwise the update is only logged and the player is not
        // reset.
        if (!TextUtils.isEmpty(deviceId)   && !TextUtils.isEmpty(path)) {
            ((CloudSdk)CloudSdk.getInstance()).notifyToUpLayerScreenshotUpdate(deviceId, path,null);

            CloudPlayerActivity.reset();
        }
    }

    @Override
    public void onScreenshotFailed(String msg) {
        Log.d(TAG, "onScreenshot auth failed  " + msg);
        // Delegates so a screenshot failure reaches the upper layer through the same
        // notifyScreenshotConnectFailed path as an auth failure.
        onScreenshotAuthFailed(msg);
    }

    @Override
    public void onScreenshotAuthFailed(String msg) {
        Log.d(TAG, "onScreenshot auth failed  " + msg);
        ((CloudSdk)CloudSdk.getInstance()).notifyScreenshotConnectFailed(msg);
    }

    @Override
    public void onApkInstalled(String packageName) {

    }

    @Override
    public void onApkInstallFailed(String packageName, String msg) {

    }

    @Override
    public void onRoomInfoUpdate(String value) {

    }

    @Override
    public void onRetry(int retryCount) {
        Log.d(TAG, "onRetry errCode  " + retryCount);
    }

    @Override
    public void onUserExit() {

    }

    private void makeCallbackMessage(String action,int state,String errMsg){
        makeCallbackMessage(action,state,errMsg,null);
    }

    /**
     * Builds an object with action, status, bundle and message and hands it to the listener with
     * code 200. With org.json a null extra removes the bundle key, so onFailure(1001, "timeout")
     * sends only action onFailureConnect, status 1001 and message timeout. A JSONException is
     * printed and the message dropped.
     */
    private void makeCallbackMessage(String action,int state,String errMsg,Bundle extra){
        try {
            if (mCloudSdkListener != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action", action);
                jsonObject.put("status", state);
                jsonObject.put("bundle", extra);
                jsonObject.put("message", errMsg);
                mCloudSdkListener.onMessage(200, jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
