/*
 * Routes player events from the session, the native layer and requests to the single
 * app-registered CloudAppClient.Callback. Some events are delivered directly; others are posted as
 * numbered messages to a main-looper Handler, whose PlayerMessageHandler callback handles them on
 * the UI thread. Static flags, reset by recycle, make failure reporting and the terminal callback
 * fire at most once per session. startPlayer prepares options and the auth cache for a new
 * session, doCallbackFailure delivers the first failure, and dispatchTerminated only follows such
 * a delivery. Most other members pass calls straight on to AcsPlayerService, AcsAdapter,
 * CloudPhoneMsgHandler or MessageDispatcher.
 */
package com.zallevan.client.player;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.zallevan.client.api.CloudAppBizType;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.trace.AcsTracer;
import com.zallevan.client.trace.ProfileTracer;
import com.zallevan.client.utils.SessionCleaner;
import com.zallevan.client.utils.SpUtils;
import com.zallevan.client.utils.Utils;
import com.zallevan.client.utils.upload.UploadManager;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsAdapterConfig;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.Slot;
import com.cylara.utils.AppContext;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;
import ixdevia.player.SdkContext;
import ixdevia.player.message.MessageDispatcher;
import ixdevia.sq.sq.launch.PlayerLauncher;
import ixdevia.license.cache.PlayerLicenseCache;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackDispatcher {

    /**
     * Build.MODEL values for which startPlayer turns vdec optimization off through
     * AcsConfigEx.setVdecOptimize(0); List.contains makes the match exact and case-sensitive.
     */
    private static final List<String> vdecOptimizeDeniedModels = new ArrayList<String>() {{
        add("YAL-AL10");
    }};

    /**
     * The one app-registered listener, replaced by setCallback. Every dispatch method returns
     * silently while it is null, so events raised before registration are dropped rather than
     * queued.
     */
    private static CloudAppClient.Callback callback;

    private static String resolution;
    /**
     * Set once the first failure of a session has been recorded to AcsTracer, so only that first
     * failure is traced; cleared by recycle.
     */
    private static volatile AtomicBoolean failureReported = new AtomicBoolean(false);
    /**
     * Set after doCallbackFailure delivers onFailure or onUserExit. It blocks any further failure
     * callback and is the precondition for dispatchTerminated; cleared by recycle.
     */
    private static volatile AtomicBoolean callbackInvoked = new AtomicBoolean(false);
    /**
     * Keeps onTerminated to at most one call per session; cleared by recycle.
     */
    private static volatile AtomicBoolean terminalCallbackInvoked = new AtomicBoolean(false);
    /**
     * Chooses between the rights request and acquireRoomControl in applyRights; starts true.
     */
    private static volatile AtomicBoolean nativeAuthEnabled = new AtomicBoolean(true);
    private static final Handler.Callback messageCallback = new PlayerMessageHandler();
    /**
     * Bound to the main looper, so the post and send methods may be called from any thread while
     * the messages they queue are handled on the UI thread by messageCallback.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper(), messageCallback);

    static void dispatchExitConfirm() {
        if (callback == null) {
            return;
        }
        callback.onExitConfirm();
    }

    static void dispatchUserIdle() {
        if (callback == null) {
            return;
        }
        callback.onUserIdle();
    }

    /**
     * True only when the native message handler is running and reports the given device as
     * connected.
     */
    public static boolean isDeviceConnected(String userPhoneId) {
        return CloudPhoneMsgHandler.getInstance().isRunning() &&
                CloudPhoneMsgHandler.getInstance().isDeviceConnected(userPhoneId);
    }

    /**
     * Queues two messages carrying the same result, the 300060 one first and then 300061. Both go
     * to the same main-looper handler, so they are handled in that order.
     */
    public static void sendPermissionRequestToUi(String result) {
        postPermissionMessage(result);
        Logger.log("CloudAppClientInternal", "callbackPermissionRequestToUi == " + result);
        mainHandler.obtainMessage(300061, result).sendToTarget();
    }

    static void dispatchSuccess() {
        // Resetting first clears the failure and terminal flags, so a failure arriving after
        // success can still be delivered. dispatchTerminated also stays inert until a later
        // failure sets callbackInvoked again.
        recycle();
        Logger.log("CloudAppClientInternal", "======= doCallbackSuccess begin======");
        if (callback == null) {
            return;
        }
        callback.onSuccess();
        Logger.log("CloudAppClientInternal", "======= doCallbackSuccess end======");
    }

    static void doCallbackFailure(int code, String message) {
        // The class lock serialises concurrent failure reports, so the check and later set of
        // callbackInvoked cannot let two callbacks through.
        synchronized (CallbackDispatcher.class) {
            // Tracing comes before the callback checks, so the first failure is recorded even when
            // no callback is registered or one was already delivered.
            if (!failureReported.get()) {
                AcsTracer.getInstance().recordResult(code, message);
                failureReported.set(true);
            }
            if (callback == null || callbackInvoked.get()) {
                Logger.log("CloudAppClientInternal", String.format("=== doCallbackFailure mCallback is %s , mCallbackInvoked is %s"
                        , callback, callbackInvoked.get()));
                return;
            }
            Logger.log("CloudAppClientInternal", String.format("=== doCallbackFailure code is %s , message is %s== retrying is %s state is %s",
                    code, message, RetryHelper.getInstance().isRetrying(), AcsPlayerService.getInstance().isInitialized()));
            // Remaps the code before the app sees it; for example 502401 reaches onFailure as
            // 5021002 with the message unchanged.
            if (502401 == code) {
                Logger.log("CloudAppClientInternal", String.format(" format %s to %s ", 502401, 5021002));
                code = 5021002;
            }
            // 7000: UI pause timeout
            if (7000 == code) {
                Logger.log("CloudAppClientInternal", "MSGID_UI_PAUSE_TIMEOUT callbackFailure");
                code = 5021017;
                // For code 7000 the caller's message is replaced by the localized
                // background_timeout string.
                message = AppContext.getContext().getResources().getString(R.string.background_timeout);
            }
            // Code 5021008 is reported as onUserExit rather than onFailure; either path ends with
            // callbackInvoked set.
            if (5021008 == code) {
                callback.onUserExit();
            } else {
                Logger.log("CloudAppClientInternal", "isPlaying state  no handle"
                        + " , code is " + code);
                Logger.log("CloudAppClientInternal", "is mCallbackInvoked "
                        + callbackInvoked.get());
                if (callbackInvoked.get()) {
                    return;
                }
                Logger.log("CloudAppClientInternal", String.format("mCallback.onFailure"
                                + " code is %s message is %s callback is %s",
                        code, message, callback));
                callback.onFailure(code, message);
            }
            // Set even after onUserExit, which also arms dispatchTerminated.
            callbackInvoked.set(true);
        }
    }

    public static void dispatchProfileReceived(String profile) {
        // A null result from an empty profile is still passed to recordProfile, but the callback
        // only receives non-null profiles, re-serialized from the parsed JSON.
        JSONObject json = parseProfile(profile);
        ProfileTracer.getInstance().reportProfile(json);
        if (null != json) {
            if (null != callback) {
                callback.onProfileReceived(json.toString());
            }
        }
    }

    /**
     * Turns a comma-separated "key:value" status string into a JSON object of string values.
     * Trace: "fps:59.9, wifi:20ms, raw:x" becomes "fps:59.9, rtt:20ms, raw:x". fps is cut to "59",
     * the rtt digits "20" are doubled to give "40ms" and raw is dropped. The result is
     * {"fps":"59","rtt":"40ms"}, plus resolution when known.
     */
    public static JSONObject parseProfile(String profile) {
        if (TextUtils.isEmpty(profile)) {
            return null;
        }
        // Both substrings are folded into a single rtt key. This is plain substring replacement,
        // so the text changes wherever it appears, in keys or values.
        profile = profile.replace("wifi", "rtt").replace("4g", "rtt");
        String[] vals = profile.split(",");
        JSONObject json = new JSONObject();
        for (String val : vals) {
            if (-1 == val.indexOf(":")) {
                continue;
            }
            // Only the first two colon-separated parts are used. An entry like "a:" yields a
            // one-element array, and the index exception is swallowed by the outer catch, so that
            // entry is skipped.
            String[] items = val.split(":");
            try {
                String key = items[0].replace(" ", "");
                String value = items[1].replace(" ", "");
                if ("raw".equals(key)) {
                    continue;
                }
                if ("fps".equals(key)) {
                    int pIndex = value.indexOf(".");
                    if (-1 != pIndex) {
                        value = value.substring(0, pIndex);
                    }
                }
                if ("rtt".equals(key)) {
                    // Strips every non-digit, so all digits in the value are joined into one
                    // number before doubling. If none remain, parseInt fails, the exception is
                    // logged and the value is kept as is.
                    String temp = value.replaceAll("\\D", "");
                    try {
                        // replace substitutes the joined digits only where they appear
                        // contiguously in the original value; "20ms" becomes "40ms".
                        value = value.replace(temp,
                                String.valueOf(Integer.parseInt(temp) * 2));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A key repeated later in the string overwrites the earlier value.
                json.putOpt(key, value);
            } catch (Exception ex) {
            }
        }
        // resolution comes from the last successful parseResolution call and stays until the next
        // one.
        if (!TextUtils.isEmpty(CallbackDispatcher.resolution)) {
            try {
                json.putOpt("resolution", CallbackDispatcher.resolution);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public static void postSuccessMessage() {
        mainHandler.obtainMessage(30000).sendToTarget();
    }

    /**
     * Expects JSON with player.profile.video as a comma list and keeps its second and third
     * fields: video "a,1280,720" sets resolution to "1280x720". A missing object or a too-short
     * list throws, is logged, and leaves the previous resolution untouched.
     */
    public static void parseResolution(String profile) {
        try {
            JSONObject json = new JSONObject(profile);
            JSONObject player = json.optJSONObject("player");
            JSONObject profile_json = player.optJSONObject("profile");
            String videoProfile = profile_json.optString("video");
            String[] vals = videoProfile.split(",");
            CallbackDispatcher.resolution = String.format("%sx%s", vals[1], vals[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires onTerminated only after doCallbackFailure has delivered a callback in the current
     * session, and only once until recycle.
     */
    static void dispatchTerminated() {
        Logger.log("CloudAppClientInternal", " ======mTerminalCallbackInvoked====== "
                + terminalCallbackInvoked.get());
        if (null != callback && callbackInvoked.get() && !terminalCallbackInvoked.get()) {
            terminalCallbackInvoked.set(true);
            callback.onTerminated();
        }
    }

    /**
     * Called at the start of startPlayer and on success. Besides the three flags it resets
     * RetryHelper and clears SessionCleaner, so it must run before a new session's events arrive.
     */
    public static void recycle() {
        Logger.log("CloudAppClientInternal", "--- recycle ---");
        failureReported.set(false);
        callbackInvoked.set(false);
        terminalCallbackInvoked.set(false);
        RetryHelper.getInstance().reset();
        SessionCleaner.clear();
    }

    static void dispatchRebootFailed(String msg) {
        if (callback == null) {
            return;
        }
        callback.onRebootFailed(msg);
    }

    public static void sendRebootToUi(String msg) {
        Logger.log("CloudAppClientInternal", "callbackRebootToUi == " + msg);
        mainHandler.obtainMessage(300090, msg).sendToTarget();
    }

    static void dispatchRebootSuccess(String result) {
        if (callback == null) {
            return;
        }
        callback.onRebootSuccess();
    }

    public static void sendRestoreFilesToUi(String path) {
        mainHandler.obtainMessage(300100, path).sendToTarget();
    }

    /** The bundle, code and message travel together in obj. */
    public static void sendRestoreFilesFailureToUi(Bundle bundle, String code, String message) {
        mainHandler.obtainMessage(300101, new Object[]{bundle, code, message}).sendToTarget();
    }

    static void dispatchRestoreFilesComplete(String path) {
        if (callback == null) {
            return;
        }
        callback.onRestoreFilesDownloadComplete(path);
    }

    static void dispatchRestoreFilesFailure(Object[] failure) {
        if (callback == null) {
            return;
        }
        callback.onRestoreFilesDownloadFailure((Bundle) failure[0], (String) failure[1], (String) failure[2]);
    }

    public static void releaseNative() {
        CloudPhoneMsgHandler.getInstance().stop();
    }

    public static CloudAppClient.Callback getCallback() {
        return callback;
    }

    static void dispatchScreenshotAuthFailed(String timestamp) {
        if (callback == null) {
            return;
        }
        callback.onScreenshotAuthFailed(timestamp);
    }

    static void dispatchScreenshotFailed(String errorJson) {
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(errorJson)) {
            return;
        }

        callback.onScreenshotFailed(errorJson);
    }

    /**
     * Expects at least two comma-separated fields and passes the first two to onScreenshotUpdate;
     * an empty string is ignored.
     */
    static void dispatchScreenshotUpdate(String screenshot) {
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(screenshot)) {
            return;
        }

        String[] fields = screenshot.split(",");
        callback.onScreenshotUpdate(fields[0], fields[1]);
    }

    public static void postPermissionMessage(String result) {
        mainHandler.obtainMessage(300060, result).sendToTarget();
    }

    static void dispatchRoomInfoUpdate(String message) {
        if (callback == null) {
            return;
        }
        callback.onRoomInfoUpdate(message);
    }

    public static void postExtMessage(String message) {
        mainHandler.obtainMessage(30003, message).sendToTarget();
    }

    /**
     * Overwrites any existing pkgName and config entries in the given bundle; a null bundle is
     * ignored.
     */
    public static void putPackageExtras(Bundle extras) {
        if (extras == null) {
            return;
        }
        extras.putString("pkgName", "android");
        extras.putString("config", "");
    }

    public static Handler.Callback getMessageCallback() {
        return messageCallback;
    }

    public static void postRetryMessage(int retryCount) {
        mainHandler.obtainMessage(30014, retryCount).sendToTarget();
    }

    public static void setRegions(int... regions) {
        MessageDispatcher.setRegions(regions);
    }

    /**
     * Reads the current slot from AcsAdapter; enableControl is true only when perm_control equals
     * 1. A JSONException is logged, and the fields already put are still returned.
     */
    public static String getSlotInfoJson() {
        JSONObject json = new JSONObject();
        Slot slot = AcsAdapter.getInstance().getSlotInfo();
        try {
            json.putOpt("uid", slot.uid);
            json.putOpt("id", slot.id);
            json.putOpt("admin", slot.admin);
            json.putOpt("enableControl", slot.perm_control == 1);
            json.putOpt("hasAdmin", slot.hasAdmin());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Instance method that always takes the queued path, because it passes a null activity to
     * sendActivityMessage.
     */
    public void handleMessage(String result) {
        sendActivityMessage(null, result);
    }

    public static boolean isPlaying() {
        return AcsPlayerService.getInstance().isPlaying();
    }

    public static void sendHttpResponseToUi(String message) {
        Logger.log("CloudAppClientInternal", "callbackHttpResponse == " + message);
        mainHandler.obtainMessage(300080, message).sendToTarget();
    }

    public static void closeRoom() {
        AcsPlayerService.getInstance().closeRoom();
    }

    public static void acquireRoomControl() {
        AcsAdapter.getInstance().acquireRoomControl();
    }

    public static void postUserIdleMessage() {
        mainHandler.obtainMessage(30007).sendToTarget();
    }

    public static void sendInputEvent(int event) {
        AcsInputEx.sendKeyPress(event);
    }

    public static void sendToCloudApp(String message) {
        MessageDispatcher.sendToCloudApp(message);
    }

    public static void startGame(String packageName) {
        MessageDispatcher.sendStartGame(packageName);
    }

    public static void postScreenshotFailed(String errorJson) {
        mainHandler.obtainMessage(30012, errorJson).sendToTarget();
    }

    public static void postScreenshotAuthFailed(String errorJson) {
        mainHandler.obtainMessage(30013, errorJson).sendToTarget();
    }

    /**
     * Accepts only groups 0 through 3 and ignores other values; startPlayer sets 3 as the default
     * group.
     */
    public static void setStreamQuality(int type) {
        if ((type < 0 || type > 3)) {
            return;
        }
        AcsAdapter.getInstance().setProfileGroup(type);
    }

    public static void sendFailureToUi(int code, String message) {
        Logger.log("CloudAppClientInternal", " callbackFailureToUi  " + code);
        // The code travels in arg1 and the message in obj, with arg2 fixed at -1.
        mainHandler.obtainMessage(30002, code, -1, message).sendToTarget();
    }

    /**
     * Wraps the payload as {"type": event, "data": param} before sending; a JSONException is
     * logged and nothing is sent.
     */
    public static void sendTypedMessage(String event, JSONObject param) {
        try {
            JSONObject message = new JSONObject();
            message.put("type", event);
            message.put("data", param);
            MessageDispatcher.sendExtraMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static void dispatchProfile(Object profileObj) {
        if (profileObj == null) {
            return;
        }
        dispatchProfileReceived(profileObj.toString());
    }

    public static void postScreenshotUpdate(String screenshot) {
        mainHandler.obtainMessage(30009, screenshot).sendToTarget();
    }

    /**
     * Takes seconds: the tracer gets the raw value and the player options get milliseconds, so 30
     * becomes 30000.
     */
    public static void setIdleTime(int idle) {
        Logger.log("CloudAppClientInternal", "======== idleTime ========" + idle);
        AcsTracer.getInstance().setIdleTime(idle);
        long idleCount = idle * 1000L;
        Logger.log("CloudAppClientInternal", "======== idleCount ========" + idleCount);
        AcsAdapterConfig.setInputIdle(idleCount <= Integer.MAX_VALUE ? (int) idleCount : Integer.MAX_VALUE);
    }

    public static void postAcquireCtrlMessage(String msg) {
        mainHandler.obtainMessage(30005, msg).sendToTarget();
    }

    static void dispatchOrientationChange(int orientation) {
        if (callback == null) {
            return;
        }
        callback.onOrientationChange(orientation);
    }

    static void dispatchHttpResponse(String response) {
        if (callback == null) {
            return;
        }
        callback.onHttpResponse(response);
    }

    /**
     * Removes the cached profile.json under the config dir before a new session starts; the delete
     * result is only logged.
     */
    private static void deleteProfileFile() {
        File profileFile = new File(AcsConfig.getConfigDir() + File.separator + "profile.json");
        if (profileFile.exists()) {
            Logger.logFormat("CloudAppClientInternal", " file isDirectory  %s , delete profile  is %s ",
                    profileFile.isDirectory(), profileFile.delete());
        }
    }

    public static void startSession(Bundle extras) {
        startPlayer(extras, null);
    }

    /**
     * Parses the message as JSON with "action" and "message" fields, and any parse failure is
     * logged with nothing dispatched. An unknown or missing action falls to the default case,
     * which passes only the inner "message" text. maintenance and reboot_progress receive the full
     * original string.
     */
    static void dispatchExtMessage(Activity activity, String message) {
        if (callback == null) {
            return;
        }
        String info;
        try {
            JSONObject json = new JSONObject(message);
            info = json.optString("message");
            String action = json.optString("action");
            // 0 payment, 1 platform message, 2 extra message, 3 maintenance, 4 reboot progress
            int type = -1;
            switch (action) {
                case "cpPayment":
                    type = 0;
                    break;
                case "platformMessage":
                    type = 1;
                    break;
                case "extraMessage":
                    type = 2;
                    break;
                case "maintenance":
                    type = 3;
                    break;
                case "reboot_progress":
                    type = 4;
                    break;
            }
            switch (type) {
                case 0:
                    callback.onPayment(activity, message);
                    break;
                case 1:
                    try {
                        // Platform messages carry a second JSON document inside "message", with
                        // code, message and pkg fields. A parse error here is logged and ends this
                        // case only.
                        json = new JSONObject(info);
                        String code = json.optString("code");
                        String extras = json.optString("message");
                        String pkg = json.optString("pkg");
                        // Codes are compared as strings. "60120001" reports an installed package,
                        // while "60120002" is reported to UploadManager with the raw inner text
                        // before onApkInstallFailed.
                        if (String.valueOf(60120001).equals(code)) {
                            callback.onApkInstalled(pkg);
                        }
                        if (String.valueOf(60120002).equals(code)) {
                            UploadManager.reportInstallFailed(pkg, info);
                            callback.onApkInstallFailed(pkg, extras);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // json is still the outer object here, since only case 1 reassigns it.
                    AcsPlayerService.getInstance().onDataReceived(json);
                    break;
                case 3:
                case 4:
                    callback.onExtMessageReceived(activity, message);
                    break;
                default:
                    callback.onExtMessageReceived(activity, info);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCallback(CloudAppClient.Callback cb) {
        callback = cb;
    }

    static void dispatchAcquireCtrl(String ctrl) {
        if (callback == null) {
            return;
        }
        callback.onAcquireCtrl(ctrl);
    }

    static void dispatchRetry(int id) {
        if (callback == null) {
            return;
        }
        callback.onRetry(id);
    }

    static void dispatchPermissionResult(String result) {
        if (callback == null) {
            return;
        }
        callback.onPermissionResult(result);
    }

    public static void sendInput(JSONObject input, int intervalSec) {
        CloudPhoneMsgHandler.getInstance().sendInputMessage(input, intervalSec);
    }

    static void dispatchPermissionRequest(String result) {
        if (callback == null) {
            return;
        }
        callback.onPermissionRequest(result);
    }

    public static void destroy() {
        // The 30001 message is queued last, after SpUtils and the license cache have been shut
        // down.
        SpUtils.exit();
        PlayerLicenseCache.getInstance().fini();
        CloudPhoneMsgHandler.getInstance().stop();
        mainHandler.obtainMessage(30001).sendToTarget();
    }

    public static void setNativeFlag(boolean flag, String userPhoneId) {
        CloudPhoneMsgHandler.getInstance().setFlag(flag ? 1 : 0, userPhoneId);
    }

    public static void setSessionParam(int what, Object value) {
        AcsPlayerService.getInstance().setSessionValue(what, value);
    }

    /**
     * Records the code with RetryHelper first, so the retry decision below sees it as the last
     * retry code.
     */
    public static void handleFailure(int code, String message) {
        RetryHelper.getInstance().markErrorCode(code, message);
        // For the RTSA player the session is ended with false before the retry decision, whether
        // or not a retry follows.
        if (PlayerType.PLAYER_RTSA == PlayerRequestRouter.getPlayerType()) {
            AcsPlayerService.getInstance().terminate(false);
        }
        // When a retry is due nothing reaches the UI. Otherwise the failure is posted to the main
        // thread and the session is terminated with true.
        if (RetryHelper.getInstance().isRetryableCode(RetryHelper.getInstance().getLastRetryCode())
                && RetryHelper.getInstance().shouldRetry()) {
            Logger.log("CloudAppClientInternal", " callbackFailure need retry " + code);
        } else {
            sendFailureToUi(code, message);
            AcsPlayerService.getInstance().terminate(true);
        }
    }

    public static void sendInputBytes(byte[] bytes, int size) {
        AcsInputEx.handleInput(bytes, size);
    }

    public void notifyExpired(long time) {
        sendExpired(null, time);
    }

    /**
     * extras must be non-null and is changed in place. It gains bizType and, when
     * Utils.isUseAuthToken agrees, an originalAccessToken copy of accessToken. recycle runs first
     * so flags from the previous session cannot suppress this one's callbacks.
     */
    public static void startPlayer(Bundle extras, CloudAppBizType bizType) {
        recycle();
        SdkContext.setSdkVersion(CloudAppClient.version());
        AcsConfigEx.nativeShadowVersion();

        Serializable player_type = extras.getSerializable("player_type");
        // A missing or non-PlayerType value leaves the router's current player type unchanged.
        if (null != player_type && player_type instanceof PlayerType) {
            Logger.log("CloudAppClientInternal", " playerType is " + player_type);
            PlayerRequestRouter.setPlayerType((PlayerType) player_type);
        }

        if (vdecOptimizeDeniedModels.contains(Build.MODEL)) {
            Logger.log("CloudAppClientInternal", String.format("special device is %s , disable vdecOptimize", Build.MODEL));
            AcsConfigEx.setVdecOptimize(0);
        }
        if (Utils.isUseAuthToken(extras)) {
            extras.putString("originalAccessToken", extras.getString("accessToken"));
        }
        // A null bizType is stored as CloudAppBizType.NORMAL's value.
        if (bizType == null) {
            bizType = CloudAppBizType.NORMAL;
        }
        extras.putInt("bizType", bizType.getValue());
        // The screen aspect is the default; a keep-alive app_extras later overrides it with 1.
        AcsAdapterConfig.setFrameAspect(Utils.getScreenAspect());
        AcsAdapterConfig.setDefaultProfileGroup(3);

        // app_extras should be a JSON object string. Parse errors are logged, and the raw string
        // is still encoded below.
        String app_extras = extras.getString("app_extras", "");
        if (!TextUtils.isEmpty(app_extras)) {
            try {
                JSONObject temp = new JSONObject(app_extras);
                boolean keep_alive = temp.optBoolean("app_keepalive", false);
                if (keep_alive) {
                    AcsAdapterConfig.setFrameAspect(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            app_extras = "{\"auth\":\"cloudapp\"}";
        }
        // Uses the platform default charset. The Base64 text, without line breaks, is stored as
        // the auth arguments for the "cloudphone" feature.
        String value = Base64.encodeToString(app_extras.getBytes(), Base64.NO_WRAP);
        Logger.log("CloudAppClientInternal", "setInnerConfig options is " + value);

        setAuthCache("cloudphone", value);
        deleteProfileFile();
        // Comes last, so the service is marked not stopped only after options and the auth cache
        // are in place.
        AcsPlayerService.getInstance().setStopped(false);
    }

    /**
     * With an activity the message is dispatched synchronously on the caller's thread; without one
     * it is queued to the main handler.
     */
    public static void sendActivityMessage(Activity activity, String action) {
        if (activity != null) {
            dispatchExtMessage(activity, action);
        } else {
            postExtMessage(action);
        }
    }

    public static void postExpiredMessage(long count) {
        mainHandler.obtainMessage(30004, count).sendToTarget();
    }

    /**
     * Same split as sendActivityMessage: a direct onExpiredTick with an activity, otherwise a
     * queued 30004 message carrying the count.
     */
    public static void sendExpired(Activity activity, long count) {
        if (activity != null) {
            dispatchExpired(activity, count);
        } else {
            postExpiredMessage(count);
        }
    }

    /**
     * An empty or null feature clears both cache keys; otherwise both are set together, so feature
     * and args always come from the same call.
     */
    public static void setAuthCache(String feature, String params) {
        if (TextUtils.isEmpty(feature)) {
            AcsConfig.nativeCacheSet("_auth_feature", null);
            AcsConfig.nativeCacheSet("_auth_args", null);
        } else {
            AcsConfig.nativeCacheSet("_auth_feature", feature);
            AcsConfig.nativeCacheSet("_auth_args", params);
        }
    }

    public static void sendPermissionResultToUi(String result) {
        Logger.log("CloudAppClientInternal", "callbackPermissionResult == " + result);
        mainHandler.obtainMessage(300070, result).sendToTarget();
    }

    public static void grantRights(String permissions, String... tokens) {
        AcsPlayerService.getInstance().grantRights(permissions, tokens);
    }

    static void dispatchExpired(Activity activity, long count) {
        if (callback == null) {
            return;
        }
        callback.onExpiredTick(activity, count);
    }

    /**
     * When resume is false, requestIframe is also called on the adapter after pausing.
     */
    public static void pauseSession(boolean resume) {
        AcsPlayerService.getInstance().pauseAll(resume);
        if (!resume) {
            AcsAdapter.getInstance().requestIframe();
        }
    }

    public static void setKeepingTime(int time, IRequestListener listener) {
        Logger.log("CloudAppClientInternal", "=========setKeepingTime============" + time);

        try {
            JSONObject json = new JSONObject();
            json.put("action", "adjustKeepingTime");
            // The config receives 0 for a non-positive time and 60 for any positive one; 300 sends
            // keeping_time 60 while PlayerLauncher gets 300. A config failure is logged and does
            // not stop the PlayerLauncher call.
            json.put("keeping_time", time <= 0 ? 0 : 60);
            AcsAdapter.getInstance().applyConfigJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        PlayerLauncher.getInstance().setAfkTime(time, 0, listener);
    }

    public static void applyRights(String auditToken, String permissions, String rightOwner) {
        if (nativeAuthEnabled.get()) {
            AcsPlayerService.getInstance().applyRights(auditToken, permissions, rightOwner);
        } else {
            AcsAdapter.getInstance().acquireRoomControl();
        }
    }

    public static void auditRights(String applyToken, String permissions, int auditStatus, String rightOwner) {
        AcsPlayerService.getInstance().auditRights(applyToken, permissions, auditStatus, rightOwner);
    }

    public static void cancelRights(String permissions, String... tokens) {
        AcsPlayerService.getInstance().cancelRights(permissions, tokens);
    }

    public static void visitorExit(String... tokens) {
        AcsPlayerService.getInstance().visitorExit(tokens);
    }

    /**
     * Maps 1 to 1 and every other value, such as 2 or -1, to 0.
     */
    public static int toBoolInt(int flag) {
        return flag == 1 ? 1 : 0;
    }

    public static final class FeatureFlags {
        public static boolean useAsyncRequest = true;
        public static boolean useTokenRenewal = true;
        public static boolean usePoolApi = true;
        /**
         * Read by PlayerRequestRouter: the client-token variants of the requests are used while it
         * is set.
         */
        public static boolean useClientToken;
    }

}
