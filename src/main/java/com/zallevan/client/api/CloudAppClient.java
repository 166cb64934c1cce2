/*
 * Provides a static front door to a cloud player: it sets the player up, launches sessions, sends
 * input and session-rights messages, makes device and screenshot requests and handles uploads.
 * Most methods hand straight off to CallbackDispatcher, HttpRequester, AcsPlayerService,
 * UploadManager or PlayerLauncher. Every launch entry (start, join, openSharedDevice) first asks
 * the server for a service alert through checkIsAlertServiceInfo, which either shows a confirm
 * dialog or goes on to the launch routine picked by a start type of 0, 1 or 2. Static fields hold
 * process-wide settings (HEVC choice, client group code, channel, SDK version) that launches copy
 * into the request Bundle. init must run before any launch.
 */
package com.zallevan.client.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.zallevan.client.player.AcsPlayerActivity;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.player.CallbackDispatcher;
import com.zallevan.client.player.CloudDialog;
import com.zallevan.client.player.HeadsetPlugReceiver;
import com.zallevan.client.player.PlayerType;
import com.zallevan.client.player.RebootHelper;
import com.zallevan.client.queue.QueueManager;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.request.HttpRequester;
import com.zallevan.client.trace.ServiceAlertTracer;
import com.zallevan.client.utils.SpUtils;
import com.zallevan.client.utils.Utils;
import com.zallevan.client.utils.upload.UploadManager;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppContext;
import com.cylara.utils.Logger;

import java.util.Set;

import org.json.JSONObject;

import ixdevia.license.cache.PlayerLicenseCache;
import ixdevia.player.SdkContext;
import sdk.player.base.message.MessageConfig;
import ixdevia.sq.sq.launch.PlayerLauncher;
import ixdevia.sq.sq.launch.MainThreadPoster;

/**
 * Holds only static members; the private constructor below means no instance is ever made.
 */
public final class CloudAppClient {

    /**
     * Two storage permission names, filled once by the static initializer that follows.
     */
    private static final String[] PERMISSIONS;
    /**
     * Becomes the third part of version(); until setSdkVersion is called, string concatenation
     * prints it as "null".
     */
    private static String mSdkVersion;
    /**
     * Set by setClientGroupCode; startLaunch copies it into the extras under "clientGroupCode"
     * only when it is non-empty.
     */
    private static String mClientGroupCode;
    /**
     * Written by useHEVC and by the first init; every launch path writes it into the extras as
     * "useHEVC", so a change only affects launches made after it.
     */
    private static boolean mIsUseHEVC = false;
    /**
     * Read through getChannel, which substitutes "rtsa" when this is null or empty.
     */
    private static String sChannel;

    static {
        PERMISSIONS = new String[2];
        PERMISSIONS[0] = "android.permission.READ_EXTERNAL_STORAGE";
        PERMISSIONS[1] = "android.permission.WRITE_EXTERNAL_STORAGE";
    }

    private CloudAppClient() {
    }

    //禁止启动服务时，需要确认
    private static void checkIsAlertServiceInfo(final int startType, final PlayerFragment fragment, final Bundle bundle,CloudAppBizType cloudAppBizType) {
        HttpRequester.getServiceAlertInfo(bundle, new IRequestListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // An empty body means there is no alert to show, so the else branch launches
                    // at once.
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        jsonObject.optInt("id");
                        final int warnType = jsonObject.optInt("warnType");
                        String title = jsonObject.optString("title");
                        String content = jsonObject.optString("content");
                        Logger.debug("CloudAppClient", "warnType = " + warnType);
                        // Prefers the activity Utils reports as current and falls back to the
                        // fragment's host activity, so the dialog has a window even when no
                        // current activity is tracked.
                        Activity currentActivity = Utils.getCurrentActivity();
                        if (currentActivity == null) {
                            if (fragment != null) {
                                currentActivity = fragment.getActivity();
                            }
                        }
                        Utils.showConfirmDialog(currentActivity, title, content, new CloudDialog.OnDialogClickListener() {
                            @Override
                            public void onClick(AlertDialog dialog) {
                                // warnType 1 blocks the launch: the dialog closes and the
                                // fragment's activity finishes, and no launch routine is called.
                                // Any other warnType, for example 0 or 2, dismisses the dialog and
                                // then launches.
                                if (warnType == 1) {
                                    {
                                        Logger.debug("CloudAppClient", " close dialog ");
                                        dialog.dismiss();
                                        if (fragment != null && fragment.getActivity() != null) {
                                            Logger.debug("CloudAppClient", " finish ");
                                            fragment.getActivity().finish();
                                        }
                                    }

                                } else {
                                    dialog.dismiss();
                                    if (startType == 1) {
                                        joinLaunch(fragment, bundle);
                                    } else if (2 == startType) {
                                        shareLaunch(fragment, bundle);
                                    } else {
                                        startLaunch(fragment,bundle,cloudAppBizType);
                                    }
                                }
                            }
                        });
                    } else {
                        if (startType == 1) {
                            joinLaunch(fragment, bundle);
                        } else if (2 == startType) {
                            shareLaunch(fragment, bundle);
                        } else {
                            startLaunch(fragment,bundle,cloudAppBizType);
                        }
                    }
                } catch (Exception e) {
                    // A malformed alert body must not block the user, so after logging, the catch
                    // falls through to the same launch choice.
                    e.printStackTrace();
                    if (startType == 1) {
                        joinLaunch(fragment, bundle);
                    } else if (2 == startType) {
                        shareLaunch(fragment, bundle);
                    } else {
                        startLaunch(fragment,bundle,cloudAppBizType);
                    }
                }


            }

            @Override
            public void onError(String message) {
                // The launch runs first, so reporting cannot delay it. The message is then parsed
                // as JSON: optInt gives 0 when "code" is missing, so every JSON error except code
                // -1 is reported, and a non-JSON message throws and is only printed.
                if (startType == 1) {
                    joinLaunch(fragment, bundle);
                } else if (2 == startType) {
                    shareLaunch(fragment, bundle);
                } else {
                    startLaunch(fragment,bundle,cloudAppBizType);
                }
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    int code = jsonObject.optInt("code");
                    if (code != -1) {
                        ServiceAlertTracer.getInstance().reportServiceAlert(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void acquireCtrl() {
        CallbackDispatcher.acquireRoomControl();
    }

    /**
     * A null fragment is ignored. The message callback is attached before the fragment is bound to
     * the shared AcsPlayerService instance.
     */
    public static void bindFragment(PlayerFragment playerFragment) {
        if (playerFragment != null) {
            playerFragment.setCallback(CallbackDispatcher.getMessageCallback());
            playerFragment.bindPlayer(AcsPlayerService.getInstance());
        }
    }

    public static void connectDevices(JSONObject deviceList, int intervalSec) {
        CallbackDispatcher.sendInput(deviceList, intervalSec);
    }


    public static void disconnectDevices() {
        CallbackDispatcher.releaseNative();
    }


    /**
     * Synchronized with the other static synchronized entry points, so it never overlaps init,
     * start, join or stop.
     */
    public static synchronized void downloadBackupFiles(Bundle bundle) {
        PlayerLauncher.getInstance().downloadBackup(bundle);
    }

    /**
     * commit() writes the flag to the SDK preferences at once. The first init always stores true
     * here, and isEnableScreenShotTls reads it with a default of false.
     */
    public static void enableScreenShotTls(boolean isEnable) {
        SdkContext.getPrefs().edit().putBoolean("screenShotTls", isEnable).commit();
    }

    /**
     * Only true has an effect; passing false leaves an earlier native call in place.
     */
    public static void enableShadowVersionProtocol(boolean enable) {
        if (enable) {
            AcsConfigEx.nativeShadowVersion();
        }
    }

    /**
     * Tears down the prefs helper, the license cache and the reboot helper. mInitOnce stays true,
     * so a later init call re-applies callback and environment but skips the one-time setup.
     */
    public static void fini() {
        Logger.debug("CloudAppClient", " ====== fini ======");
        SpUtils.exit();
        PlayerLicenseCache.getInstance().fini();
        RebootHelper.getInstance().destroy();
    }

    /**
     * For example, a null or "" channel gives "rtsa", while "abc" is returned as is.
     */
    public static String getChannel() {
        return TextUtils.isEmpty(sChannel) ? "rtsa" : sChannel;
    }

    public static String getDeviceId() {
        return Utils.getBoxId();
    }

    /**
     * Converts the player service's orientation through CallbackDispatcher.toBoolInt before
     * returning it as an int.
     */
    public static int getPlayerOrientation() {
        return CallbackDispatcher.toBoolInt(AcsPlayerService.getInstance().getOrientation());
    }

    public static Set<String> getUploadingList() {
        return UploadManager.getPendingUploads();
    }

    public static String getUserInfo() {
        return CallbackDispatcher.getSlotInfoJson();
    }

    public static void grantCtrl(int... uids) {
        AcsAdapter.getInstance().grantRoomControl(uids);
    }

    /**
     * Shortest init: production cluster, debug logging off; the remaining options take the
     * defaults of the longer overloads.
     */
    public static synchronized void init(Context context, Callback callback) {
        init(context, callback, CloudAppEnv.PRO_CLUSTER, false);
    }


    public static final void invokeCloudShareApi(CloudShareApiType apiType, Bundle bundle, IRequestListener listener) {
        HttpRequester.requestShareApi(apiType, bundle, listener);
    }

    public static boolean isEnableScreenShotTls() {
        return SdkContext.getPrefs().getBoolean("screenShotTls", false);
    }

    public static boolean isPlaying() {
        return CallbackDispatcher.isPlaying();
    }



    /**
     * Always returns true at once; the actual join runs later from the alert callback. The extras
     * must not be null, because joinLaunch writes into them.
     */
    public static synchronized boolean join(PlayerFragment fragment, Bundle extras) {
        checkIsAlertServiceInfo(1, fragment, extras,null);
        return true;
    }

    /**
     * Marks the request "join" and sets customize when the fragment already holds a player. When
     * the fragment is null the service UI is notified. With "fastLaunch" set and no custom player,
     * AcsPlayerActivity opens before launchAsync starts, so the screen shows while launching.
     * Calling this directly skips the service alert check.
     */
    public static void joinLaunch(PlayerFragment fragment, Bundle extras) {
        extras.putBoolean("useHEVC", mIsUseHEVC);
        CallbackDispatcher.putPackageExtras(extras);
        boolean customize = fragment != null && fragment.getPlayer() != null;
        boolean fastLaunch = extras.getBoolean("fastLaunch", false);

        extras.putBoolean("customize", customize);
        extras.putString("method", "join");
        if (fragment == null) {
            AcsPlayerService.getInstance().notifyUi();
        }
        if (fastLaunch && !customize) {
            AcsPlayerActivity.launch(extras);
        }
        PlayerLauncher.getInstance().launchAsync(extras);
    }

    public static final void notifyScreenshot(Bundle bundle, IRequestListener listener) {
        HttpRequester.notifyScreenshot(bundle, listener);
    }

    public static final void notifyScreenshotWithDeviceId(Bundle bundle, IRequestListener listener) {
        HttpRequester.notifyScreenshotWithDeviceId(bundle, listener);
    }


    /**
     * Same flow as join, but start type 2 routes to shareLaunch once the alert check finishes.
     */
    public static synchronized boolean openSharedDevice(PlayerFragment fragment, Bundle extras) {
        checkIsAlertServiceInfo(2, fragment, extras,null);
        return true;
    }


    public static void pauseStreaming(boolean pause) {
        CallbackDispatcher.pauseSession(pause);
    }

    /**
     * The listener is passed before maxCount and waitMs, because
     * HttpRequester.requestScreenshot takes its arguments in that order.
     */
    public static final void pollingGetScreenshot(Bundle bundle, int maxCount, long waitMs, IRequestListener listener) {
        HttpRequester.requestScreenshot(bundle, listener, maxCount, waitMs);
    }

    public static void reboot() {
        AcsPlayerService.getInstance().reboot();
    }

    public static void release() {
        UploadManager.release();
    }

    /**
     * With cancel true, the pending upload for that package and path is cancelled; with false, an
     * install failure is reported for them instead.
     */
    public static void removeIconFromLauncher(String packageName, String localPath, boolean cancel) {
        if (cancel) {
            UploadManager.cancelPending(packageName, localPath);
        } else {
            UploadManager.reportInstallFailed(packageName, localPath);
        }
    }

    public static final void requestDeviceDistribute(Bundle bundle, IRequestListener listener) {
        HttpRequester.distributeDevice(bundle, listener);
    }

    public static final void requestDeviceFreeze(Bundle bundle, IRequestListener listener) {
        HttpRequester.freezeDevice(bundle, listener);
    }

    public static final void requestDeviceList(Bundle bundle, IRequestListener listener) {
        HttpRequester.getDeviceList(bundle, listener);
    }

    public static final void requestDeviceRecycle(Bundle bundle, IRequestListener listener) {
        HttpRequester.deviceRecycle(bundle, listener);
    }

    public static final void requestDeviceRenewal(Bundle bundle, IRequestListener listener) {
        HttpRequester.deviceRenewal(bundle, listener);
    }

    public static final void requestUserPhoneIp(Bundle bundle, IRequestListener listener){
        HttpRequester.getUserPhoneIp(bundle, listener);
    }

    public static void rightsAdd(String permissions, String... tokens) {
        CallbackDispatcher.grantRights(permissions, tokens);
    }

    public static void rightsApply(String permissions, String auditToken, String rightOwner) {
        CallbackDispatcher.applyRights(auditToken, permissions, rightOwner);
    }

    public static void rightsAudit(String permissions, String applyToken, int auditStatus, String rightOwner) {
        CallbackDispatcher.auditRights(applyToken, permissions, auditStatus, rightOwner);
    }

    public static void rightsCancel(String permissions, String... tokens) {
        CallbackDispatcher.cancelRights(permissions, tokens);
    }

    /**
     * 重置房间/session
     */
    public static void roomClose() {
        CallbackDispatcher.closeRoom();
    }


    /**
     * Writes visitorUid and the rights id into the Bundle returned by the current request, then
     * sends that same Bundle with the grant request.
     */
    public static void roomRightGrant(String visitorUid,String rightId,IRequestListener listener) {
        Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
        bundle.putString("visitorUid",visitorUid);
        bundle.putString("rights",rightId);
        HttpRequester.roomRightGrant(bundle,listener);
    }

    /**
     * Like roomRightGrant, but sets only visitorUid on the current request's Bundle before sending
     * the refresh.
     */
    public static void roomRightRefresh(String visitorUid,IRequestListener listener) {
        Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
        bundle.putString("visitorUid",visitorUid);
        HttpRequester.roomRightRefresh(bundle,listener);
    }

    public static void roomTransferAdmin(boolean enable){
        AcsAdapter.getInstance().transferRoomAdmin(enable);
    }


    public static void sendActionEvent(String action, JSONObject json) {
        CallbackDispatcher.sendTypedMessage(action, json);
    }

    public static void sendExtMessageToCloud(String message) {
        CallbackDispatcher.sendToCloudApp(message);
    }


    public static void sendInputEvent(byte[] bytes, int len) {
        CallbackDispatcher.sendInputBytes(bytes, len);
    }

    /**
     * Each of these three methods sends one fixed integer code through
     * CallbackDispatcher.sendInputEvent and changes no other state.
     */
    public static void sendKeyBackEvent() {
        CallbackDispatcher.sendInputEvent(KeyEvent.KEYCODE_BACK);
    }

    public static void sendKeyHomeEvent() {
        CallbackDispatcher.sendInputEvent(KeyEvent.KEYCODE_HOME);
    }

    public static void sendKeyTasksEvent() {
        CallbackDispatcher.sendInputEvent(KeyEvent.KEYCODE_APP_SWITCH);
    }

    public static void setCallBack(Callback callback) {
        CallbackDispatcher.setCallback(callback);
    }

    public static void setChannel(String channel) {
        sChannel = channel;
    }

    /**
     * Besides storing the code for later launches, this asks Utils to request the app group at
     * once.
     */
    public static void setClientGroupCode(String clientGroupCode) {
        mClientGroupCode = clientGroupCode;
        Utils.requestAppGroup(clientGroupCode);
    }

    public static void setEnv(CloudAppEnv env) {
        PlayerRequestRouter.setEnv(env);
    }


    public static void setInputIdle(int timeout) {
        CallbackDispatcher.setIdleTime(timeout);
    }

    /**
     * Same as the two-argument form with a null listener.
     */
    public static void setKeepingTime(int time) {
        setKeepingTime(time, null);
    }

    public static void setMemberId(String memberId) {
        PlayerRequestRouter.getCurrentRequest().setMemberId(memberId);
    }

    public static void setPlayerType(PlayerType type) {
        PlayerRequestRouter.setPlayerType(type);
    }


    public static void setProfile(int group) {
        CallbackDispatcher.setStreamQuality(group);
    }

    public static void setQueueListener(CloudAppQueueListener listener) {
        QueueManager.getInstance().setListener(listener);
    }


    public static final void setSdkVersion(String sdkVersion) {
        mSdkVersion = sdkVersion;
    }

    /**
     * Stores the value directly in the static field UploadManager.uploadTimeout.
     */
    public static void setUploadBandwidth(int bandwidth) {
        UploadManager.uploadTimeout = bandwidth;
    }

    /**
     * Returns the room session string the player service holds for the current session.
     */
    public static synchronized String share() {
        return AcsPlayerService.getInstance().getRoomSession();
    }

    /**
     * Follows the same steps as joinLaunch, marked "share", and also calls initPlayer(true) before
     * notifying the UI or opening the fast-launch activity.
     */
    public static void shareLaunch(PlayerFragment fragment, Bundle extras) {
        extras.putBoolean("useHEVC", mIsUseHEVC);
        CallbackDispatcher.putPackageExtras(extras);
        boolean customize = fragment != null && fragment.getPlayer() != null;
        boolean fastLaunch = extras.getBoolean("fastLaunch", false);

        extras.putBoolean("customize", customize);
        extras.putString("method", "share");

        AcsPlayerService.getInstance().initPlayer(true);
        if (fragment == null) {
            AcsPlayerService.getInstance().notifyUi();
        }
        if (fastLaunch && !customize) {
            AcsPlayerActivity.launch(extras);
        }

        PlayerLauncher.getInstance().launchAsync(extras);
    }

    /**
     * Same as the three-argument start with no business type.
     */
    public static synchronized boolean start(PlayerFragment playerFragment, Bundle extras) {
        return start(playerFragment, extras, null);
    }

    public static void startGame(String packageName) {
        CallbackDispatcher.startGame(packageName);
    }

    /**
     * The body is posted to the main thread with no delay when the service is already started, or
     * 300 ms otherwise. The HEVC flag and group code are therefore read when the post runs, not
     * when start is called. A default queue UI listener is installed if none is set, and this
     * happens before enqueue so queue events always have a receiver.
     */
    private static void startLaunch(final PlayerFragment fragment, final Bundle extras, CloudAppBizType cloudAppBizType) {
        Logger.debug("PlayerLauncher", " =====start==== " + AcsPlayerService.getInstance().getPlayState());
        MainThreadPoster.getInstance().postDelayed(() -> {
            extras.putBoolean("useHEVC", mIsUseHEVC);
            if (!TextUtils.isEmpty(mClientGroupCode)) {
                extras.putString("clientGroupCode", mClientGroupCode);
            }
            CallbackDispatcher.startPlayer(extras,cloudAppBizType);
            if (QueueManager.getInstance().getListener() == null) {
                setQueueListener(new CloudAppDefaultQueueUiListener());
            }
            if (fragment == null) {
                AcsPlayerService.getInstance().notifyUi();
            }
            QueueManager.getInstance().startWithQueue(fragment, extras);
        }, AcsPlayerService.getInstance().isStarted() ? 0L : 300L);
    }

    /**
     * Adds the launcher extras first, then runs the normal start path, including the service alert
     * check.
     */
    public static synchronized boolean startLauncher(PlayerFragment fragment, Bundle extras) {
        CallbackDispatcher.putPackageExtras(extras);
        return start(fragment, extras);
    }

    /**
     * Stops the player first and then releases its resources; the order follows the service calls
     * shown.
     */
    public static synchronized void stop() {
        AcsPlayerService.getInstance().stopPlayer();
        AcsPlayerService.getInstance().closeAndTerminate();
    }

    public static void updateScreenShot(boolean screenShotState, String userPhoneId) {
        CallbackDispatcher.setNativeFlag(screenShotState, userPhoneId);
    }

    public static void updateTokenAndSecret(String snToken, String acsToken) {
        AcsPlayerService.getInstance().updateTokens(snToken, acsToken);
    }

    public static final void uploadFile(String pkgName, String filePath, IRequestListener listener) {
        AcsPlayerService.getInstance().uploadApk(pkgName, filePath, listener);
    }

    /**
     * Sets useAsyncRequest in CallbackDispatcher.FeatureFlags for the whole process.
     */
    public static final void useAsyncRequest(boolean status) {
        CallbackDispatcher.FeatureFlags.useAsyncRequest = status;
    }

    public static void useHEVC(boolean isUseHEVC) {
        Logger.debug("CloudAppClient","useHEVC = " + isUseHEVC);
        mIsUseHEVC = isUseHEVC;
    }

    /**
     * Sets usePoolApi in CallbackDispatcher.FeatureFlags for the whole process.
     */
    public static final void usePoolApi(boolean status) {
        CallbackDispatcher.FeatureFlags.usePoolApi = status;
    }


    /**
     * Joins three parts with different separators. For example, with a version name "X" and an SDK
     * version "1.0" the result is "8.72.40,X, 1.0".
     */
    public static String version() {
        return "8.72.40," + AcsConfig.getVersionName() + ", " + mSdkVersion;
    }

    public static void visitorExit(String... tokens) {
        CallbackDispatcher.visitorExit(tokens);
    }


    /**
     * Set to true by the first call of the eight-argument init and never reset in this class;
     * every init overload is synchronized on the class, so only one caller can do the one-time
     * setup.
     */
    private static boolean mInitOnce = false;

    public static synchronized void init(Context context,
                                         Callback callback, CloudAppEnv cloudAppEnv) {
        init(context, callback, cloudAppEnv, false);
    }

    /**
     * Puts the extras on the current request, then calls reboot(), which starts the reboot task
     * on the player service.
     */
    public static void reboot(Bundle extras) {
        PlayerRequestRouter.getCurrentRequest().putBundle(extras);
        reboot();
    }

    public static void setKeepingTime(int time, IRequestListener listener) {
        CallbackDispatcher.setKeepingTime(time, listener);
    }

    /**
     * Stamps PlayerLauncher.startTime before the alert request goes out, then hands off with start
     * type 0. Always returns true, whatever the alert outcome.
     */
    public static synchronized boolean start(PlayerFragment fragment, Bundle extras, CloudAppBizType cloudAppBizType) {
        Logger.debug("CloudAppClient", "PlayerLauncher start " + System.currentTimeMillis());
        PlayerLauncher.getInstance().startTime = System.currentTimeMillis();
        checkIsAlertServiceInfo(0, fragment, extras,cloudAppBizType);
        return true;
    }


    /**
     * When CallbackDispatcher.isDeviceConnected accepts the userPhoneId, the screenshot flag path
     * is used; otherwise it falls back to connectDevices with the device list and interval.
     */
    public static void updateScreenShot(boolean status, JSONObject devlist, int intervalSec, String userPhoneId) {
        if (CallbackDispatcher.isDeviceConnected(userPhoneId)) {
            Log.i("CloudAppClient", " updateScreenShot line1144" + userPhoneId);
            updateScreenShot(status, userPhoneId);
        } else {
            Log.i("CloudAppClient", " connectDevices line1147");
            connectDevices(devlist, intervalSec);
        }
    }

    /**
     * Each shorter overload adds default values for the parameters it lacks and forwards, ending
     * at the eight-argument init.
     */
    public synchronized static void init(Context context,
                                         Callback callback, CloudAppEnv cloudAppEnv, boolean debug) {
        init(context, callback, cloudAppEnv, debug, false);
    }

    public synchronized static void init(Context context,
                                         Callback callback, CloudAppEnv cloudAppEnv, boolean debug, boolean useHevc) {
        init(context, callback, cloudAppEnv, debug, useHevc, false);
    }

    public synchronized static void init(Context context,
                                         Callback callback, CloudAppEnv cloudAppEnv, boolean debug, boolean useHevc, boolean fastLaunch) {
        init(context, callback, cloudAppEnv, debug, useHevc, fastLaunch, "");
    }

    public synchronized static void init(Context context,
                                         Callback callback,
                                         CloudAppEnv cloudAppEnv,
                                         boolean debug,
                                         boolean useHevc,
                                         boolean fastLaunch,
                                         final String projectId) {
        init(context, callback, cloudAppEnv, debug, useHevc, fastLaunch, projectId, false);
    }

    /**
     * Callback, environment and project id are applied on every call, so a second init can swap
     * them. Everything inside the mInitOnce guard runs only once per process.
     */
    public synchronized static void init(Context context, Callback callback, CloudAppEnv cloudAppEnv, boolean debug, boolean useHevc, boolean fastLaunch, final String projectId, boolean isRegisterUi) {
        setCallBack(callback);
        setEnv(cloudAppEnv);
        PlayerRequestRouter.setProjectId(projectId);

        if (!mInitOnce) {
            mInitOnce = true;

            AppContext.init(context);

            SdkContext.setDebugLogging(debug);
            MessageConfig.setDebugEnabled(debug);
            // Sets up the player fragment layer, passing fastLaunch and isRegisterUi among its
            // fixed flags.
            PlayerFragment.initialize(true, false, fastLaunch, false, isRegisterUi);

            SdkContext.setStoragePath(context, AcsPlayer.nativeString(0) + context.getPackageName());
            // On API 19 and above the storage path becomes the app's external Documents directory
            // plus "/" and the package name, for example ".../Documents/com.example.app". Older
            // releases use the native-supplied prefix plus the package name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                SdkContext.setStoragePath(context, context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/" + context.getPackageName());
            } else {
                SdkContext.setStoragePath(context, AcsPlayer.nativeString(0) + context.getPackageName());
            }

            AcsAdapter.setFeature(0);

            // Config query sent with an empty Bundle and no listener, so nothing here waits for
            // the result.
            HttpRequester.queryConfigInfo(new Bundle(),null);

            // The HEVC choice from init applies only on the first call; after that, useHEVC is the
            // only way to change it.
            mIsUseHEVC = useHevc;

            // Overwrites any stored false, so screenshot TLS is on after the first init until
            // enableScreenShotTls(false) is called.
            enableScreenShotTls(true);
            PlayerLicenseCache.getInstance().init(context);
            registerHeadsetReceiver(context);
        }
        // Logged on every init call, including repeats that skip the one-time setup.
        Log.i("CloudAppClient", "VERSION=" + version());
    }

    /**
     * Headset plugs and Bluetooth headset or SCO changes reach HeadsetPlugReceiver only through a
     * receiver registered at run time, for the life of the process.
     */
    private static void registerHeadsetReceiver(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.getApplicationContext().registerReceiver(new HeadsetPlugReceiver(), filter);
    }

    /**
     * Receives player and session events through CallbackDispatcher after setCallBack or init
     * registers it. Every method is abstract except onScreenshotFailed, so an implementation must
     * provide all the others.
     */
    public interface Callback {
        void onAcquireCtrl(String message);

        void onApkInstallFailed(String packageName, String reason);

        void onApkInstalled(String packageName);

        void onExitConfirm();

        void onExpiredTick(Activity activity, long seconds);

        void onExtMessageReceived(Activity activity, String message);

        void onFailure(int errno, String message);

        void onHttpResponse(String response);

        void onMenuOnClick(Activity activity, int action);

        void onOrientationChange(int orientation);

        void onPayment(Activity activity, String params);

        void onPermissionRequest(String permissionJson);

        void onPermissionResult(String resultJson);

        void onProfileReceived(String json);

        void onRebootSuccess();

        void onRebootFailed(String message);

        void onRestoreFilesDownloadComplete(String message);

        void onRestoreFilesDownloadFailure(Bundle bundle, String code, String message);

        void onRetry(int retryCount);

        void onRoomInfoUpdate(String str);

        void onScreenshotAuthFailed(String json);


        void onScreenshotUpdate(String userPhoneId, String screenshotPath);

        void onSlotsInfo(String info);

        void onSuccess();

        void onTerminated();

        void onUserExit();

        void onUserIdle();

        /**
         * Empty by default, so an implementation that does not override it silently ignores
         * screenshot failures.
         */
        default void onScreenshotFailed(String response){

        }
    }

}
