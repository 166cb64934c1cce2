/*
 * Acts as a single entry point that configures the cloud-app client library and turns each SDK
 * call into client calls. Results go back to an ICloudSdkListener as code 200 for success and 400
 * for failure. init must run first: start and openSharedDevice refuse while mSdkConfig is null,
 * and fini tears down the key monitor, the screenshot connections and the client, then clears
 * config and context. Manual screenshot requests share state across notifyScreenshot,
 * actionGetScreenShot, the screenshot callbacks and a main-thread timer: one pending listener and
 * the device id it waits for. That state is cleared on delivery, on failure or after 30 seconds.
 * Join links are parsed into a Bundle and opened through one of three UIs.
 */
package com.sq.sdk.zennorio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppDefaultQueueUiListener;
import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.player.PlayerType;
import com.zallevan.client.utils.SpUtils;
import com.zallevan.client.utils.Utils;
import com.king.zxing.CaptureActivity;
import com.sq.sdk.zennorio.base.ActivityCollector;
import com.sq.sdk.zennorio.callback.DeviceKeyMonitor;
import com.sq.sdk.zennorio.callback.ErrMessage;
import com.sq.sdk.zennorio.callback.ScreenshotHistory;
import com.sq.sdk.zennorio.kernel.CloudCallbackImpl;
import com.sq.sdk.zennorio.ui.CloudJoinLivePlayActivity;
import com.sq.sdk.zennorio.ui.CloudPlayerActivity;
import com.sq.sdk.zennorio.ui.CloudPlayerDialog;
import com.sq.sdk.zennorio.ui.DialogUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that mSdkMainHandler routes its delayed timer message to
 * handleMessage on this instance.
 */
public class CloudSdk implements ICloudSdkApi, android.os.Handler.Callback {

    private static final String TAG = "CloudSdk";
    /**
     * What value for the one-shot timer that drops a pending manual screenshot listener.
     * actionGetScreenShot posts it and every delivery or failure path removes it.
     */
    private static final int MSG_SCREENSHOT_REFRESH_RESET = 5501;
    /**
     * The separator and key prefixes used by parseJoinCloudParams. The link is split on splitTag,
     * and each piece is checked against all four prefixes.
     */
    private String splitTag = "&";
    private String indexOfs = "s=";
    private String indexOfp = "p=";
    private String indexOfk = "k=";
    private String indexOft = "t=";
    public static boolean mIsAdmin = false;

    /**
     * Set by init and nulled by fini. While it is null, start and openSharedDevice return false
     * and upload callbacks drop their events.
     */
    private SdkConfig mSdkConfig;
    /**
     * Replaced by start, openSharedDevice and joinZennoRio when they get a non-null config; fini
     * leaves it alone. Its listener receives upload events and serves as the fallback screenshot
     * listener. Whether it is non-null also picks refresh or fresh connect in actionGetScreenShot.
     */
    private StartConfig mStartConfig;
    private Context mContext;
    /**
     * Bound to the main looper and created in init, so it is null before the first init and every
     * use checks it first.
     */
    private Handler mSdkMainHandler;
    /**
     * Static path set in init: the app's external documents directory plus "/screenshots".
     * Per-device images are written here as userPhoneId + ".png".
     */
    private static String SCREENSHOT_DIR;
    private boolean mIsStartLiveActivity;
    /**
     * Created only when absent, so repeated init calls reuse one monitor; fini unregisters it and
     * resets it to null.
     */
    private DeviceKeyMonitor mDeviceKeyMonitor;
    /**
     * Assigned only for the PRO_CLUSTER and PRO environments. For other environments it keeps
     * whatever value it already had, which is null on a first init.
     */
    private String mMemberId;
    /**
     * Listener of the single in-flight SDK-channel screenshot request. While it is non-null,
     * further SDK-channel requests return without replying. It is cleared after one delivery, on
     * failure, or by the timer.
     */
    private ICloudSdkListener mScreenshotManualListener;
    /**
     * Set by setDeviceList. When no userPhoneId is given, only stored devices whose id is in this
     * list are included in a screenshot connection.
     */
    private List<String> mCurUserPhoneIdList;
    /**
     * The device the pending manual listener waits for. It is set only after
     * connectScreenShotDevices succeeds, and results for other devices don't complete the request.
     */
    private String mCurScreenShotUserPhoneId;
    //截图逻辑
    private static final int SCREENSHOT_INTERVAL_DEF = 60;

    //SDK 回调实现类
    private CloudCallbackImpl mCloudCallbackImpl;

    /**
     * Stored by loginWithIM. joinCloudTphdGame uses it as both the user id and the phone id.
     */
    private String mUserId;

    /**
     * Both IM listeners are only stored; no code in this class calls them.
     */
    private IImLoginListener mIImLoginListener;
    private IImJoinGroupListener mIImJoinGroupListener;

    /**
     * Holder idiom: the JVM initializes InnerClass on the first getInstance call, so the single
     * instance is created lazily and exactly once, even across threads.
     */
    private static class InnerClass {
        private static final CloudSdk cloudSdk = new CloudSdk();
    }

    /**
     * Private so that getInstance is the only way to obtain the instance.
     */
    private CloudSdk() {

    }

    /**
     * Runs on the main looper. The reset message drops only the pending manual listener, so
     * SDK-channel requests are no longer blocked; mCurScreenShotUserPhoneId keeps its value until
     * a later delivery or failure clears it. Returning false lets the Handler's own handleMessage
     * run too, and that does nothing for a plain Handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        //截图更新定时器，N+30s 仍未触发截图更新回调，将其置为null
        switch (msg.what) {
            case MSG_SCREENSHOT_REFRESH_RESET:
                if (mScreenshotManualListener != null) {
                    mScreenshotManualListener = null;
                    Log.d(TAG, "screenshot refresh manual reset");
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Returns the shared instance typed as ICloudSdkApi, so callers that need methods found only
     * on CloudSdk must cast.
     */
    public static ICloudSdkApi getInstance() {
        return InnerClass.cloudSdk;
    }

    /**
     * Returns false for a null context or config before any state changes. Otherwise it always
     * returns true, after setting up the handler, paths, logging, shared preferences, error
     * messages, the callback implementation and the client. The env-specific identifiers, channel
     * and shadow-protocol flag are applied in that order.
     */
    @Override
    public boolean init(Context context, SdkConfig config) {
        if (context == null || config == null) {
            return false;
        }
        //清理已打开的Activity
        ActivityCollector.removeAllActivity();

        // Reports a fixed SDK version string to the client before the client is initialised.
        CloudAppClient.setSdkVersion("1.09");

        // Timer messages always run on the UI thread, whichever thread called init.
        mSdkMainHandler = new Handler(Looper.getMainLooper(), this);

        //初始化应用
        mContext = context;
        mSdkConfig = config;
        // The path is derived once per init from the supplied context, then shared with
        // LaunchHelper and every screenshot path built later.
        SCREENSHOT_DIR = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/screenshots";
        LaunchHelper.init(SCREENSHOT_DIR);
        Log.setEnable(config.isEnableLog());
        // Preference config is keyed by the live room id. SpConst also supplies sRandomUserId,
        // which start and join use when no user id is given.
        SpConst.initSpConfig(context, config.getLiveRoomId());
        ErrMessage.initMessage(context);

        // A new callback implementation per init; start and joinZennoRio later push their config
        // or listener into it.
        mCloudCallbackImpl = new CloudCallbackImpl(context);

        //线上测试环境开关
        String memberType = "";
        // Chooses a member id and member type per environment. For any other environment
        // memberType stays an empty string.
        if (config.getAppEnv() == CloudAppEnv.PRO_CLUSTER) {
            mMemberId = "171";
            memberType = "13300000105";
        } else if (config.getAppEnv() == CloudAppEnv.PRO) {
            mMemberId = "593";
            memberType = "13200000257";
        }
        // Passes the memberType chosen above; the last argument is fixed to true.
        CloudAppClient.init(context, mCloudCallbackImpl, config.getAppEnv(), config.isEnableLog(),
                config.isSupport265(), config.isEnableStretch(), memberType, true);
        // The RTSA player is selected only when Constants.isBoxRTSA() holds; otherwise the client
        // keeps its own player choice.
        if (Constants.isBoxRTSA()) {
            CloudAppClient.setPlayerType(PlayerType.PLAYER_RTSA);
        }
        CloudAppClient.usePoolApi(config.isUsePoolAPI());

        CloudAppClient.setChannel("wanxinapp");
        CloudAppClient.setMemberId(mMemberId);
        // SpUtils keeps the per-device IP, port and box id that the screenshot code reads, so init
        // must run before any screenshot request.
        SpUtils.init(context);
        //WX 不开启影子版本协议
        if (Constants.isWX()) {
            CloudAppClient.enableShadowVersionProtocol(false);
        } else {
            CloudAppClient.enableShadowVersionProtocol(true);
        }

        // The group code is sent only when non-empty, so an empty business channel code leaves the
        // client's existing setting untouched.
        if (!TextUtils.isEmpty(config.getBusinessChannelCode())) {
            Log.i(TAG, "getBusinessChannelCode = " + config.getBusinessChannelCode());
            CloudAppClient.setClientGroupCode(config.getBusinessChannelCode());
        }

        // Home presses are ignored and recent-apps presses are only logged.
        if (mDeviceKeyMonitor == null) {
            mDeviceKeyMonitor = new DeviceKeyMonitor(context, new DeviceKeyMonitor.OnKeyListener() {
                @Override
                public void onHomeClick() {

                }

                @Override
                public void onRecentClick() {
                    Log.i(TAG, " onRecentClick notify ");

                }
            });
        }

        return true;
    }

    /**
     * Resets the manual screenshot listener even when it then returns false. It needs a prior
     * init, and when permission checking is on the config must carry a listener. It builds the
     * launch Bundle from both configs, and the return value is LaunchHelper's result.
     */
    @Override
    public boolean start(Context context, StartConfig config) {
        mContext = context;
        mScreenshotManualListener = null;
        if (mSdkConfig == null || config == null) {
            return false;
        }
        if (mCloudCallbackImpl != null) {
            mCloudCallbackImpl.setStartConfig(config);
        }
        mStartConfig = config;

        // Permission checking is opt-in through SdkConfig. checkPermission may show the system
        // prompt, but the answer arrives later, so start reports action onUserPermission with code
        // 400 and returns false; the caller starts again after permission is granted.
        if (mSdkConfig.isPermissionCheck() && !checkPermission(context)) {
            JSONObject object = new JSONObject();
            try {
                object.put("action", "onUserPermission");
                object.put("message", "Need permissions: " + Manifest.permission.READ_EXTERNAL_STORAGE);
            } catch (Exception error) {
                error.printStackTrace();
            }
            config.getListener().onMessage(400, object.toString());
            return false;
        }

        // The Bundle keys are read by LaunchHelper and the client. openSharedDevice builds an
        // almost identical Bundle, so key changes should be made in both places.
        Bundle bundle = new Bundle();
        bundle.putString("pkgName", config.getPkgName());
        bundle.putString("accessToken", config.getuToken());
        bundle.putString("secretKey", config.getuKey());
        bundle.putInt("hangUpTime", config.getKeepingTime());
        bundle.putString("userPhoneId", config.getUserPhoneId());
        // An empty or null user id falls back to the random id from SpConst, so every launch sends
        // some user id.
        bundle.putString("userId", TextUtils.isEmpty(config.getUserId()) ? SpConst.sRandomUserId : config.getUserId());
        bundle.putString("config", "");
        bundle.putInt("vencType", mSdkConfig.getEncoderType());
        bundle.putBoolean("useQueue", config.isQueue());
        bundle.putBoolean("fastLaunch", true);
        bundle.putInt("idleTime", config.getIdleTime());
        bundle.putInt("position", config.getDevicePosition());
        android.util.Log.i(TAG, "start config orientation " + config.getOrientation());
        // Orientation is always put here, including 0, whereas openSharedDevice omits it when it
        // is 0.
        bundle.putInt("orientation", config.getOrientation());
        if (!TextUtils.isEmpty(config.getScreenShotUrl())) {
            bundle.putString("screenshot_callback_url", config.getScreenShotUrl());
        }
        // Queue mode installs the default queue UI listener and launches with the "join" method
        // instead of "start".
        if (config.isQueue()) {
            CloudAppClient.setQueueListener(new CloudAppDefaultQueueUiListener());
        }
        Log.d(TAG, "exec start isQueue = " + config.isQueue());
        Log.d(TAG, "exec start isSwitchCloudPhone = " + config.isSwitchCloudPhone());
        //设置上传限制
        if (config.getUploadAppBandwidth() != 0) {
            // A bandwidth of 0 skips the call, leaving the client's previous upload bandwidth in
            // place.
            Log.d(TAG, "setUploadBandwidth = " + config.getUploadAppBandwidth());
            CloudAppClient.setUploadBandwidth(config.getUploadAppBandwidth());
        }
        return LaunchHelper.startCloudPhone(context, config, bundle, SCREENSHOT_DIR, config.isQueue() ? "join" : "start");
    }

    /**
     * Always returns true; any outcome of the client stop is not reported here.
     */
    @Override
    public boolean stop() {
        CloudAppClient.stop();
        return true;
    }

    /**
     * Sends the enum ordinal as the profile index, so reordering QualityLevel constants changes
     * which profile each level selects.
     */
    @Override
    public boolean tuneQuality(QualityLevel level) {
        CloudAppClient.setProfile(level.ordinal());
        return true;
    }

    /**
     * Order: key monitor, then screenshot connections, then client shutdown, then open activities,
     * then config. Always returns true.
     */
    @Override
    public boolean fini() {
        if (mDeviceKeyMonitor != null) {
            mDeviceKeyMonitor.unregister();
            mDeviceKeyMonitor = null;
        }
        disconnectScreenshotDevices();
        CloudAppClient.fini();
        ActivityCollector.removeAllActivity();
        // With mSdkConfig null, start and openSharedDevice fail and upload callbacks stop
        // delivering until init runs again; mStartConfig is kept.
        mSdkConfig = null;
        mContext = null;
        return true;
    }

    @Override
    public String getDeviceId() {
        return CloudAppClient.getDeviceId();
    }

    /**
     * Forwards the Bundle unchanged. The raw success response is passed as 200 and the error
     * message as 400; a null listener is tolerated.
     */
    @Override
    public void requestDeviceDistribute(Bundle bundle, ICloudSdkListener listener) {
        CloudAppClient.requestDeviceDistribute(bundle, new IRequestListener() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, " ====== requestDeviceDistribute onSuccess ====== " + response);
                if (listener != null) {
                    listener.onMessage(200, response);
                }
            }

            @Override
            public void onError(String message) {
                Log.d(TAG, " ====== requestDeviceDistribute onError ====== " + message);
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
    }

    /**
     * Same pass-through pattern as requestDeviceDistribute: raw response as 200, error message as
     * 400.
     */
    @Override
    public void requestDeviceList(Bundle bundle, ICloudSdkListener listener) {
        CloudAppClient.requestDeviceList(bundle, new IRequestListener() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, " ====== requestDeviceList onSuccess ====== " + response);
                if (listener != null) {
                    listener.onMessage(200, response);
                }
            }

            @Override
            public void onError(String message) {
                Log.d(TAG, " ====== requestDeviceList onError ====== " + message);
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
    }

    /**
     * Same pass-through pattern: raw response as 200, error message as 400.
     */
    @Override
    public void requestDeviceRenewal(Bundle bundle, ICloudSdkListener listener) {
        CloudAppClient.requestDeviceRenewal(bundle, new IRequestListener() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, " ====== requestDeviceRenewal onSuccess ====== " + response);
                if (listener != null) {
                    listener.onMessage(200, response);
                }
            }

            @Override
            public void onError(String message) {
                Log.d(TAG, " ====== requestDeviceRenewal onError ====== " + message);
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
    }

    /**
     * Interval precedence is the bundle value, then the start config, then the default of 60. For
     * example, a bundle value of 0 with a start config of 30 gives 30, and both 0 gives 60. On
     * success it records the target device and arms the 30-second reset timer; on failure it
     * reports and clears the pending state.
     */
    private void actionGetScreenShot(Bundle bundle, ICloudSdkListener listener) {
        String token = bundle.getString("accessToken");
        String userPhoneId = bundle.getString("userPhoneId");
        String userId = bundle.getString("userId");
        int interval = bundle.getInt("screenshotInterval");
        if (interval == 0 && mStartConfig != null && mStartConfig.getScreenshotInterval() != 0) {
            interval = mStartConfig.getScreenshotInterval();
        }

        if (interval == 0) {
            interval = SCREENSHOT_INTERVAL_DEF;
        }
        // isRefresh is true whenever any start config exists, so after a start or join the client
        // updates its existing connection instead of connecting fresh.
        boolean ret = connectScreenShotDevices(mStartConfig != null, userPhoneId, token, interval);
        Log.d(TAG, "actionGetScreenShot interval = " + interval + ", " + ret);
        if (!ret) {
            respScreenshotFailed(listener);
        } else {
            // Set only on success; notifyToUpLayerScreenshotUpdate compares incoming device ids
            // with this one.
            mCurScreenShotUserPhoneId = userPhoneId;
            if (mSdkMainHandler != null) {
                // 30 * 1000 = 30000 ms. If no matching screenshot callback arrives by then,
                // handleMessage drops the pending listener.
                mSdkMainHandler.sendEmptyMessageDelayed(MSG_SCREENSHOT_REFRESH_RESET, 30 * 1000);
            }
        }
    }

    /**
     * A null bundle gives an immediate 400. Otherwise one of three channels is chosen: the SDK
     * channel connects directly to the device, the URL channel (or any non-empty callback URL)
     * refreshes through the client and reports that URL as the path, and anything else refreshes
     * by device id and passes the raw response through.
     */
    @Override
    public void notifyScreenshot(Bundle bundle, ICloudSdkListener listener) {
        if (bundle == null) {
            Log.d(TAG, " ====== notifyScreenshot bundle is null return  ====== ");
            if (listener != null) {
                listener.onMessage(400, "参数错误");
            }
            return;
        }

        try {
            // A missing key reads as 0, which is then compared with the ScreenshotChannel ordinals
            // below.
            int channel = bundle.getInt("screenshotChannel");
            String userPhoneId = bundle.getString("userPhoneId");
            String url = bundle.getString("screenshot_callback_url");
            String pkgName = bundle.getString("pkgName");
            // Writes the default package name into the caller's own Bundle, and that same Bundle
            // is forwarded to the client below.
            if (TextUtils.isEmpty(pkgName)) {
                bundle.putString("pkgName", "qcom.android");
            }
            if (channel == ScreenshotChannel.SDK.ordinal()) {
                Log.d(TAG, " ====== notifyScreenshot SDK  ====== ");
                // A second SDK-channel request while one is pending returns without calling its
                // listener at all.
                if (mScreenshotManualListener != null) {
                    Log.d(TAG, "return line429");
                    return;
                }
                // Assigned before the asynchronous lookup, so a concurrent SDK-channel request is
                // already rejected while the IP request is in flight.
                mScreenshotManualListener = listener;
                //本地无云机地址时先请求云机IP
                if (!SpUtils.isExistUserId(userPhoneId) || TextUtils.isEmpty(SpUtils.getIP(userPhoneId))) {
                    // Reached when the device is not stored locally or has no stored IP.
                    Log.d(TAG,"to get phone");
                    CloudAppClient.requestUserPhoneIp(bundle, new IRequestListener() {
                        @Override
                        public void onSuccess(String response) {
                            Log.d(TAG, "notifyScreenshot cb " + response);
                            // Only the "code" field is read. "1" continues into
                            // actionGetScreenShot with the same Bundle; any other code or
                            // unparsable JSON reports failure and clears the pending state.
                            try {
                                JSONObject object = new JSONObject(response);
                                String code = object.optString("code");
                                if ("1".equals(code)) {
                                    Log.d(TAG, "notifyScreenshot action ");
                                    actionGetScreenShot(bundle,listener);
                                } else {
                                    Log.d(TAG, "notifyScreenshot failed ");
                                    respScreenshotFailed(listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                respScreenshotFailed(listener);
                            }
                        }

                        @Override
                        public void onError(String message) {
                            Log.d(TAG, "notifyScreenshot failed " + message);
                            respScreenshotFailed(listener);
                        }
                    });
                }else {
                    // The device IP is already stored, so the connection starts without a lookup.
                    actionGetScreenShot(bundle,listener);
                }
            } else if (channel == ScreenshotChannel.URL.ordinal() || !TextUtils.isEmpty(url)) {
                //截图回调实现 ，根据URL 去刷新
                CloudAppClient.notifyScreenshot(bundle, new IRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        Log.d(TAG, " ====== notifyScreenshot onSuccess ====== " + response);
                        try {
                            // On code "1" the reply is rebuilt as an onScreenshotUpdate event
                            // whose path is the callback URL from the Bundle, e.g.
                            // {"action":"onScreenshotUpdate","data":{"path":url,"deviceId":userPhoneId}}.
                            // Any other code sends the fixed failure text.
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code");
                            String msg = object.optString("message");
                            if ("1".equals(code)) {
                                Log.d(TAG, "notifyScreenshot cb ");
                                JSONObject result = new JSONObject();
                                JSONObject data = new JSONObject();
                                try {
                                    result.putOpt("action", "onScreenshotUpdate");
                                    data.putOpt("path", url);
                                    data.putOpt("deviceId", userPhoneId);
                                    result.putOpt("data", data);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (listener != null) {
                                    listener.onMessage(200, result.toString());
                                }
                            } else {
                                Log.d(TAG, "notifyScreenshot failed ");
                                respScreenshotFailed(listener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            respScreenshotFailed(listener);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // Transport errors pass the client's message through with 400, unlike
                        // non-"1" codes, which send the fixed failure text.
                        Log.d(TAG, " ====== notifyScreenshot onError ====== " + message);
                        if (listener != null) {
                            listener.onMessage(400, message);
                        }
                    }
                });
            } else {
                //截图回调实现 ，根据deviceId 去刷新
                CloudAppClient.notifyScreenshotWithDeviceId(bundle, new IRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        // In the device-id variant the client's raw response is forwarded
                        // unchanged with code 200.
                        Log.d(TAG, " ====== notifyScreenshotWithDeviceId onSuccess ====== " + response);
                        if (listener != null) {
                            listener.onMessage(200, response);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Log.d(TAG, " ====== notifyScreenshotWithDeviceId onError ====== " + message);
                        if (listener != null) {
                            listener.onMessage(400, message);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception while reading the Bundle or issuing the request is reported to the
            // listener as a 400 parameter error.
            e.printStackTrace();
            if (listener != null) {
                listener.onMessage(400, "参数错误");
            }
        }
    }

    /**
     * Sends the fixed 400 message. For the pending SDK-channel request's own listener it also
     * cancels the reset timer and clears the pending listener and device id, so the next
     * SDK-channel request is accepted at once; a URL-channel failure leaves a pending request be.
     */
    private void respScreenshotFailed(ICloudSdkListener listener) {
        Log.d(TAG, "respScreenshotFailed ");
        if (listener != null) {
            listener.onMessage(400, "未获取到当前云机信息，请检查云机已在运行中！");
        }
        if (listener != mScreenshotManualListener) {
            return;
        }
        if (mSdkMainHandler != null) {
            mSdkMainHandler.removeMessages(MSG_SCREENSHOT_REFRESH_RESET);
        }
        mScreenshotManualListener = null;
        mCurScreenShotUserPhoneId = null;
    }


    /**
     * Calls the client's polling request with the fixed arguments 60 and 1000L, then maps success
     * to 200 and error to 400.
     */
    @Override
    public void pollingGetScreenshot(Bundle bundle, ICloudSdkListener listener) {
        CloudAppClient.pollingGetScreenshot(bundle, 60, 1000L, new IRequestListener() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, " ====== pollingGetScreenshot onSuccess ====== " + response);
                if (listener != null) {
                    listener.onMessage(200, response);
                }
            }

            @Override
            public void onError(String message) {
                Log.d(TAG, " ====== pollingGetScreenshot onError ====== " + message);
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
    }

    /**
     * Only "INSTALL" acts; "UNINSTALL" and any other value do nothing, and a null action throws
     * from the String switch. Keys are package names and values are file paths. Entries with an
     * empty path or a missing file are skipped with only a log line. Each file is uploaded
     * separately and reports onAppUploading events.
     */
    @Override
    public void requestUploadApps(String action, Map<String, String> apks) {
        Log.d(TAG, " requestUploadApps === " + action);
        switch (action) {
            case "INSTALL":
                for (String packageName : apks.keySet()) {
                    String filePath = apks.get(packageName);
                    if (TextUtils.isEmpty(filePath)) {
                        Log.d(TAG, " filePath is empty");
                        continue;
                    }
                    File apk = new File(filePath);
                    if (!apk.exists()) {
                        Log.d(TAG, String.format(" file %s not exists", filePath));
                        continue;
                    }
                    // Each callback captures its own packageName, so events from parallel uploads
                    // can be told apart by pkgName.
                    CloudAppClient.uploadFile(packageName, filePath,new IRequestListener(){
                        @Override
                        public void onSuccess(String message) {
                            JSONObject object = new JSONObject();
                            try {
                                object.putOpt("action", "onAppUploading");
                                object.putOpt("pkgName", packageName);
                                object.putOpt("message", message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Events stop after fini because mSdkConfig is null then. The listener
                            // is read from mStartConfig when the callback runs, so a later start
                            // redirects events for uploads still in progress.
                            if (mSdkConfig == null) {
                                Log.d(TAG, " mSdkConfig is null");
                                return;
                            }
                            ICloudSdkListener listener = mStartConfig == null ? null : mStartConfig.getListener();
                            if (listener == null) {
                                Log.d(TAG, " listener is null");
                                return;
                            }
                            listener.onMessage(200, object.toString());
                        }

                        @Override
                        public void onProgress(float progress) {
                            Log.d(TAG, "upload onProgress = " + progress);
                            // Runs the interface's default onProgress before building this SDK's
                            // own event.
                            IRequestListener.super.onProgress(progress);
                            JSONObject object = new JSONObject();
                            try {
                                object.putOpt("action", "onAppUploading");
                                object.putOpt("pkgName", packageName);
                                // Rounds to two decimals: 0.4567 gives Math.round(45.67) = 46,
                                // then 46 / 100 = 0.46.
                                progress = (float) (Math.round(progress * 100)) / 100;
                                object.putOpt("progress", progress);
                                object.putOpt("message", "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (mSdkConfig == null) {
                                Log.d(TAG, " mSdkConfig is null");
                                return;
                            }
                            ICloudSdkListener listener = mStartConfig == null ? null : mStartConfig.getListener();
                            if (listener == null) {
                                Log.d(TAG, " listener is null");
                                return;
                            }
                            listener.onMessage(200, object.toString());
                        }

                        @Override
                        public void onError(String message) {
                            try {
                                // The dialog uses the current activity if there is one, otherwise
                                // the stored context. Pressing OK removes the app's launcher icon
                                // through the client and closes the dialog; the 400 event below is
                                // sent in either case.
                                Context activity = Utils.getCurrentActivity();
                                //上传失败时弹窗提示
                                if (activity != null || mContext != null) {
                                    DialogUtils.showOkDialog(activity == null ? mContext : activity, message, new CloudPlayerDialog.DialogListener() {
                                        @Override
                                        public void onClick(AlertDialog dialog) {
                                            //点击确定后移除桌面图标
                                            CloudAppClient.removeIconFromLauncher(packageName, message, true);
                                            //关闭弹窗
                                            DialogUtils.closeDialog(dialog);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            JSONObject object = new JSONObject();
                            try {
                                object.putOpt("action", "onAppUploading");
                                object.putOpt("pkgName", packageName);
                                object.putOpt("message", message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (mSdkConfig == null) {
                                Log.d(TAG, " mSdkConfig is null");
                                return;
                            }
                            ICloudSdkListener listener = mStartConfig == null ? null : mStartConfig.getListener();
                            if (listener == null) {
                                Log.d(TAG, " listener is null");
                                return;
                            }
                            listener.onMessage(400, object.toString());
                        }
                    });
                }
                break;
            case "UNINSTALL":
                break;
            default:
                break;
        }
    }

    /**
     * Returns the client's set directly; no copy is made here.
     */
    @Override
    public Set<String> getUploadingApps() {
        return CloudAppClient.getUploadingList();
    }

    @Override
    public void updateTokenAndSecret(String accessToken, String secretKey) {
        Log.d(TAG, "updateTokenAndSecret ");
        CloudAppClient.updateTokenAndSecret(accessToken, secretKey);
    }

    /**
     * Logs whether the list is null, not whether it is empty. The reference is stored as given and
     * read later by checkIsCurrentUserListDevices.
     */
    @Override
    public void setDeviceList(List<String> list) {
        Log.d(TAG, "setDeviceList is empty ? " + (list == null));
        mCurUserPhoneIdList = list;
    }

    @Override
    public void reboot(Bundle bundle) {
        CloudAppClient.reboot(bundle);
    }

    @Override
    public void sendMsgToCloud(String msg) {
        CloudAppClient.sendExtMessageToCloud(msg);
    }

    /**
     * If camera permission is denied, it requests it with request code 0xFF00 and returns without
     * scanning, so the caller must invoke it again after the grant. Otherwise the scan result
     * arrives in the caller's onActivityResult under requestCode.
     */
    @Override
    public void startScanQRCode(Activity activity, int requestCode) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 0xFF00);
            return;
        }
        activity.startActivityForResult(new Intent(activity, CaptureActivity.class), requestCode);
    }

    /**
     * An empty link is ignored. With a config, it stores it, hands it to the callback
     * implementation (so that a default-screen join reports its success too), and routes to the
     * live-play activity, then to the custom player activity, then falls through to the default UI.
     * A null config always uses the default UI.
     */
    @Override
    public void joinZennoRio(Context context, String link, StartConfig startConfig) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        Bundle options = parseJoinCloudParams(link);
        if (startConfig != null) {
            mStartConfig = startConfig;
            if (mCloudCallbackImpl != null) {
                mCloudCallbackImpl.setStartConfig(startConfig);
            }
            options.putString("userPhoneId", startConfig.getUserPhoneId());
            options.putString("userId", TextUtils.isEmpty(startConfig.getUserId()) ? SpConst.sRandomUserId : startConfig.getUserId());

            if (startConfig.isJoinUseLivePlayUI()) {
                //竖屏的信息流模式使用
                Log.i(TAG, "joinZennoRio with livePlayUI");
                // The live-play UI is always forced to orientation 1, whatever the config says.
                options.putInt("orientation", 1);
                Intent intent = new Intent(context, CloudJoinLivePlayActivity.class);
                // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context such as the
                // application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("method", "join");
                intent.putExtras(options);
                context.startActivity(intent);
                return;
            } else if (!startConfig.isUseDefaultUI()) {
                Log.d(TAG, "joinZennoRio with customize ui");
                Intent intent = new Intent(context, CloudPlayerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("method", "join");
                intent.putExtras(options);
                context.startActivity(intent);
                return;
            }
        }

        //使用默认UI
        options.putString("userId", SpConst.sRandomUserId);
        // The default UI always overwrites userId with the random id set just above, even when the
        // config supplied one, and enables the menu before joining through the client.
        options.putBoolean("show_menu", true);
        CloudAppClient.join(null, options);
    }

    /**
     * Pure substring test, with no check on order or values. For example
     * "…/open/params?s=a&k=b&t=c" passes, while a link without "&t=" fails.
     */
    @Override
    public boolean verifyJoinLinkParams(String link) {
        if (TextUtils.isEmpty(link)) {
            return false;
        }
        return link.contains("open/params?s=") && link.contains("&k=") && link.contains("&t=");
    }

    /**
     * No login request is made; the stored userId is used later by joinCloudTphdGame.
     */
    @Override
    public void loginWithIM(Context context, String userId, String businessId, IImLoginListener loginListener) {
        //仅记录监听与userId
        mIImLoginListener = loginListener;
        mUserId = userId;
    }

    @Override
    public void joinLiveRoom(String liveId, IImJoinGroupListener joinGroupListener) {
        //仅保存监听
        mIImJoinGroupListener = joinGroupListener;
    }

    /**
     * Intentionally empty; calls have no effect.
     */
    @Override
    public void updateIMUserInfo(String userId, String nickName, String nickHead, int sex, int tphdLevel, long openTime) {
    }

    /**
     * Returns an empty Bundle unless the link contains "/game.html?". Otherwise it splits on "&"
     * and, for each prefix found in a piece, stores the text after it up to the end of that piece.
     * Example: "h/game.html?s=abc&p=pk&k=key&t=tok" gives roomSession "abc", pkgs "pk", secretKey
     * "key", accessToken "tok". Matching is by substring, so a piece containing more than one
     * prefix fills every matching key, and later pieces overwrite earlier values.
     */
    private Bundle parseJoinCloudParams(String params) {
        Bundle result = new Bundle();
        if (!params.contains("/game.html?")) {
            return result;
        }
        String[] array = params.split(splitTag);
        for (String tmp : array) {
            int index = tmp.indexOf(indexOfs);
            if (index >= 0) {
                result.putString("roomSession", tmp.subSequence(index + indexOfs.length(), tmp.length()).toString());
            }
            index = tmp.indexOf(indexOfp);
            if (index >= 0) {
                result.putString("pkgs", tmp.subSequence(index + indexOfp.length(), tmp.length()).toString());
            }
            index = tmp.indexOf(indexOfk);
            if (index >= 0) {
                result.putString("secretKey", tmp.subSequence(index + indexOfk.length(), tmp.length()).toString());
            }
            index = tmp.indexOf(indexOft);
            if (index >= 0) {
                result.putString("accessToken", tmp.subSequence(index + indexOft.length(), tmp.length()).toString());
            }
        }
        return result;
    }

    /**
     * Returns the config from the most recent start, openSharedDevice or joinZennoRio with a
     * config; fini does not clear it.
     */
    public StartConfig getStartConfig() {
        return mStartConfig;
    }

    public SdkConfig getSdkConfig() {
        return mSdkConfig;
    }

    public CloudCallbackImpl getCloudCallbackImpl() {
        return mCloudCallbackImpl;
    }

    /**
     * Needs mContext from an earlier init or start. An empty link only shows a toast. Otherwise it
     * builds a live-play StartConfig with the custom floating menu layout, uses mUserId as both
     * user and phone id, and sets a listener that toasts 400 messages; joinZennoRio then takes
     * its live-play branch.
     */
    private void joinCloudTphdGame(String livingLink) {
        if (mContext == null) {
            Log.d(TAG, "joinCloudTphdGame context is null return ");
            return;
        }
        if (TextUtils.isEmpty(livingLink)) {
            Toast.makeText(mContext, "暂无直播间在线！", Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG, "joinCloudTphdGame :: " + livingLink);
            FloatUIConfig floatUIConfig = new FloatUIConfig();
            floatUIConfig.floatMenuLayoutResId = R.layout.customize_menu_live;
            StartConfig config = new StartConfig.Builder(null, null)
                    .setJoinLivePlayerUI(true)
                    .customizeFloatUiConfig(floatUIConfig)
                    .setUserId(mUserId)
                    .setUserPhoneId(mUserId)
                    .setListener(new ICloudSdkListener() {
                        @Override
                        public boolean onMessage(int code, String msg) {
                            Log.i(TAG, "joinZennoRio callback message " + msg);
                            if (code == 400) {
                                Toast.makeText(mContext, "onError :: " + msg, Toast.LENGTH_SHORT).show();
                            }
                            return false;
                        }
                    }).create();
            joinZennoRio(mContext, livingLink, config);
        }
    }

    /**
     * Called from fini before the client shuts down, so screenshot connections are closed first.
     */
    private void disconnectScreenshotDevices() {
        CloudAppClient.disconnectDevices();
    }

    /**
     * Builds a devices JSON object and either refreshes the existing client connection or starts a
     * new one. It returns false when there is no stored device info or when building the request
     * throws. An empty userPhoneId selects every stored device found in mCurUserPhoneIdList;
     * otherwise only that device is selected, if it is stored.
     */
    public boolean connectScreenShotDevices(boolean isRefresh, String userPhoneId, String token, int interval) {
        Log.i(TAG, "==== connectScreenShotDevices begin ===== ");
        // new Handler() binds to the calling thread's looper, so the directory is created later on
        // that thread, not before the request below.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                createScreenshotDir();
            }
        });
        Map<String, String> infoMap = SpUtils.getUserPhoneInfoMap();
        // Returning false here makes actionGetScreenShot send the failure message and clear the
        // pending state.
        if (infoMap == null || infoMap.size() == 0) {
            Log.d(TAG, "  connectScreenShotDevices line799 return");
            return false;
        }
        try {
            // Blocks the calling thread for 100 ms before building the request.
            Thread.sleep(100);
            Log.i(TAG, "connectScreenShotDevices start connect ");
            JSONObject devices = new JSONObject();
            devices.put("userId", userPhoneId);
            devices.put("token", token);
            // Compression ratio 0.5 and quality 100 are fixed for every connection.
            devices.put("compressRatio", 0.5);
            devices.put("quality", 100);
            JSONArray listDevice = new JSONArray();
            // The map values are phone ids. Each selected device yields an item like
            // {"userPhoneId":"u1","screenshotPath":SCREENSHOT_DIR+"/u1.png","address":ip,"aport":port,"deviceId":boxId}.
            if (TextUtils.isEmpty(userPhoneId)) {
                for (Map.Entry<String, String> entry : infoMap.entrySet()) {
                    if (checkIsCurrentUserListDevices(entry.getValue())) {
                        JSONObject item = new JSONObject();
                        item.put("userPhoneId", entry.getValue());
                        item.put("screenshotPath", SCREENSHOT_DIR + "/" + entry.getValue() + ".png");
                        item.put("address", SpUtils.getIP(entry.getValue()));
                        item.put("aport", SpUtils.getPort(entry.getValue()));
                        item.put("deviceId", SpUtils.getBoxId(entry.getValue()));
                        listDevice.put(item);
                    }
                }
            } else {
                // An id that is not in storage leaves the devices array empty, and the call still
                // goes on to the client.
                if (SpUtils.isExistUserId(userPhoneId)) {
                    JSONObject item = new JSONObject();
                    item.put("userPhoneId", userPhoneId);
                    item.put("screenshotPath", SCREENSHOT_DIR + "/" + userPhoneId + ".png");
                    item.put("address", SpUtils.getIP(userPhoneId));
                    item.put("aport", SpUtils.getPort(userPhoneId));
                    item.put("deviceId", SpUtils.getBoxId(userPhoneId));
                    listDevice.put(item);
                }
            }
            devices.put("devices", listDevice);
            Log.i(TAG, "connectScreenShotDevices isRefresh " + isRefresh);
            //日志中不输出token
            Log.i(TAG, "connectScreenShotDevices connectDevices " + listDevice.toString());
            // Repeats the default of 60 because external callers of this public method may pass 0.
            if (interval == 0) {
                interval = SCREENSHOT_INTERVAL_DEF;
            }
            ScreenshotHistory.setIntervalMs(interval);

            //避免上一次的带进来了
            if (isRefresh) {
                CloudAppClient.updateScreenShot(false, devices, interval, userPhoneId);
            } else {
                ScreenshotHistory.clear();
                CloudAppClient.connectDevices(devices, interval);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Linear search. An empty id, or a null or empty list, returns false, so no device is included
     * in the batch.
     */
    private boolean checkIsCurrentUserListDevices(String userPhoneId) {
        if (TextUtils.isEmpty(userPhoneId)) {
            Log.w(TAG, "Not userPhoneId list data ...");
            return false;
        }
        if (mCurUserPhoneIdList != null && mCurUserPhoneIdList.size() > 0) {
            for (String userId : mCurUserPhoneIdList) {
                if (userPhoneId.equals(userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles one screenshot result. Empty arguments, an unknown device or a repeated result drop
     * the pending manual listener without notifying anyone. Otherwise it reports 200 when the file
     * exists and 400 otherwise, to the given listener, or to the start config's listener when none
     * is given. The manual listener is also notified when its device matches.
     */
    public void notifyToUpLayerScreenshotUpdate(String deviceId, String screenshotPath, ICloudSdkListener listener) {
        Log.d(TAG, "======> cb notifyToUpLayerScreenshotUpdate deviceId " + deviceId);
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(screenshotPath)) {
            mScreenshotManualListener = null;
            return;
        }
        if (!SpUtils.isExistUserId(deviceId)) {
            Log.d(TAG, "notifyToUpLayerScreenshotUpdate not exist return");
            mScreenshotManualListener = null;
            return;
        }
        // A result of the pending device cancels the 30-second reset before the repeat check, so
        // its repeated result also ends the timeout; that path then clears the listener itself. A
        // result of another device leaves the pending request its timeout.
        if (mSdkMainHandler != null && deviceId.equals(mCurScreenShotUserPhoneId)) {
            mSdkMainHandler.removeMessages(MSG_SCREENSHOT_REFRESH_RESET);
        }
        if (ScreenshotHistory.isDoubleRepeat(deviceId)) {
            Log.d(TAG, "notifyToUpLayerScreenshotUpdate isDoubleRepeat return");
            mScreenshotManualListener = null;
            return;
        }
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            result.putOpt("action", "onScreenshotUpdate");
            data.putOpt("path", screenshotPath);
            data.putOpt("deviceId", deviceId);
            result.putOpt("data", data);
            // The fallback is the start config's listener, so regular updates still reach the app
            // when the caller passes null.
            if (listener == null) {
                if (mStartConfig != null && mStartConfig.getListener() != null) {
                    listener = mStartConfig.getListener();
                }
            }
            File file = new File(screenshotPath);
            if (file.exists()) {
                if (listener != null) {
                    listener.onMessage(200, result.toString());
                    Log.d(TAG, "notifyToUpLayerScreenshotUpdate  success " + result.toString());
                }
                if (mScreenshotManualListener != null) {
                    // The manual listener is one-shot: it gets the result only for its own device
                    // and is then cleared. A result for another device leaves it waiting unless
                    // its device is no longer stored.
                    if (!TextUtils.isEmpty(mCurScreenShotUserPhoneId) && mCurScreenShotUserPhoneId.equals(deviceId)) {
                        mScreenshotManualListener.onMessage(200, result.toString());
                        Log.d(TAG, "notifyToUpLayerScreenshotUpdate specify cb success " + result.toString());
                        mCurScreenShotUserPhoneId = null;
                        mScreenshotManualListener = null;

                    } else {
                        //当前记录的云机已不存在时清空，否则等待定时重置
                        if (!SpUtils.isExistUserId(mCurScreenShotUserPhoneId)) {
                            mCurScreenShotUserPhoneId = null;
                            mScreenshotManualListener = null;
                            Log.i(TAG, " notifyToUpLayerScreenshotUpdate isExistUserId not clear ");
                        }else {
                            Log.i(TAG, " notifyToUpLayerScreenshotUpdate nothing ");
                        }
                    }
                }
            } else {
                // A missing file sends the same event with a message added and code 400, so
                // listeners can tell success from failure by the code alone.
                result.putOpt("message", "截图文件不存在, 请确认是否已开启云机");
                if (listener != null) {
                    listener.onMessage(400, result.toString());
                    Log.d(TAG, "notifyToUpLayerScreenshotUpdate  failed " + result.toString());
                }
                if (mScreenshotManualListener != null) {
                    if (!TextUtils.isEmpty(mCurScreenShotUserPhoneId) && mCurScreenShotUserPhoneId.equals(deviceId)) {
                        mScreenshotManualListener.onMessage(400, result.toString());
                        Log.d(TAG, "notifyToUpLayerScreenshotUpdate specify cb failed " + result.toString());
                        mCurScreenShotUserPhoneId = null;
                        mScreenshotManualListener = null;
                    } else {
                        if (!SpUtils.isExistUserId(mCurScreenShotUserPhoneId)) {
                            mCurScreenShotUserPhoneId = null;
                            mScreenshotManualListener = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception gives a 400 with a short message to the regular listener only, and
            // always ends the manual request.
            e.printStackTrace();
            try {
                result.putOpt("message", "截图不存在");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            if (listener != null) {
                listener.onMessage(400, result.toString());
            }
            mCurScreenShotUserPhoneId = null;
            mScreenshotManualListener = null;
        }
    }

    /**
     * Cancels the reset timer. If a manual request is pending, it sends that listener a 400
     * onScreenshotUpdate with an empty path and the given message. The pending state is cleared in
     * every case.
     */
    public void notifyScreenshotConnectFailed(String msg) {
        Log.d(TAG, "notifyScreenshotConnectFailed msg = " + msg);

        if (mSdkMainHandler != null) {
            mSdkMainHandler.removeMessages(MSG_SCREENSHOT_REFRESH_RESET);
        }

        if (mScreenshotManualListener != null && !TextUtils.isEmpty(mCurScreenShotUserPhoneId)) {
            JSONObject result = new JSONObject();
            JSONObject data = new JSONObject();
            try {
                result.putOpt("action", "onScreenshotUpdate");
                data.putOpt("path", "");
                data.putOpt("deviceId", mCurScreenShotUserPhoneId);
                result.putOpt("data", data);
                result.putOpt("message", msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mScreenshotManualListener.onMessage(400, result.toString());
            Log.d(TAG, "notifyScreenshotConnectFailed " + result.toString());
        }
        mCurScreenShotUserPhoneId = null;
        mScreenshotManualListener = null;
    }

    //创建截图文件夹
    private void createScreenshotDir() {
        try {
            File dir = new File(SCREENSHOT_DIR);
            if (!dir.exists()) {
                // mkdir creates only the last path component, so the parent documents directory
                // must already exist.
                dir.mkdir();
                Log.i(TAG, "createScreenshotDir success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "createScreenshotDir failed");
        }
    }

    /**
     * Returns true only when read storage permission is granted. A non-Activity context just gets
     * false without a prompt. When a rationale should be shown it only logs; otherwise it requests
     * permission with code 0xFF11. It still returns false, because the answer arrives
     * asynchronously.
     */
    private boolean checkPermission(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Log.d(TAG, " User have not granted permission ");
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0xFF11);
                    Log.d(TAG, " requestPermissions ");
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Invokes the create-share API with the caller's parameters: raw response as 200, error
     * message as 400.
     */
    @Override
    public final void createShare(Bundle params, ICloudSdkListener listener) {
        CloudAppClient.invokeCloudShareApi(CloudShareApiType.SHARE_API_TYPE_CREATE_SHARE, params, new IRequestListener() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    listener.onMessage(200, response);
                }
            }

            @Override
            public void onError(String message) {
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
    }

    /**
     * Invokes the end-share API with the same 200/400 mapping.
     */
    @Override
    public final void finishShare(Bundle params, ICloudSdkListener listener) {
        CloudAppClient.invokeCloudShareApi(CloudShareApiType.SHARE_API_TYPE_END_SHARE, params, new IRequestListener() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    listener.onMessage(200, response);
                }
            }

            @Override
            public void onError(String message) {
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });

    }

    /**
     * Lists devices this user is sharing; same 200/400 mapping.
     */
    @Override
    public final void getSharingDevices(Bundle params, ICloudSdkListener listener) {
        CloudAppClient.invokeCloudShareApi(CloudShareApiType.SHARE_API_TYPE_SHARING_LIST, params, new IRequestListener() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    listener.onMessage(200, response);
                }
            }

            @Override
            public void onError(String message) {
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
    }

    /**
     * Lists devices shared to this user; same 200/400 mapping.
     */
    @Override
    public final void getShearedDevices(Bundle params, ICloudSdkListener listener) {
        CloudAppClient.invokeCloudShareApi(CloudShareApiType.SHARE_API_TYPE_BE_SHARED, params, new IRequestListener() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    listener.onMessage(200, response);
                }
            }

            @Override
            public void onError(String message) {
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
    }

    /**
     * Mirrors start, with these differences: a fixed package name, a sharedToken, orientation only
     * when non-zero, no queue listener and no upload bandwidth. It launches with the "share"
     * method.
     */
    @Override
    public boolean openSharedDevice(Context context, StartConfig config) {
        mContext = context;
        mScreenshotManualListener = null;
        if (mSdkConfig == null || config == null) {
            return false;
        }
        if (mCloudCallbackImpl != null) {
            mCloudCallbackImpl.setStartConfig(config);
        }
        mStartConfig = config;

        if (mSdkConfig.isPermissionCheck() && !checkPermission(context)) {
            JSONObject object = new JSONObject();
            try {
                object.put("action", "onUserPermission");
                object.put("message", "Need permissions: " + Manifest.permission.READ_EXTERNAL_STORAGE);
            } catch (Exception error) {
                error.printStackTrace();
            }
            config.getListener().onMessage(400, object.toString());
            return false;
        }

        Bundle bundle = new Bundle();
        bundle.putString("pkgName", "qcom.android");
        bundle.putString("accessToken", config.getuToken());
        bundle.putString("secretKey", config.getuKey());
        bundle.putInt("hangUpTime", config.getKeepingTime());
        bundle.putString("sharedToken", config.getSharedToken());
        bundle.putString("userPhoneId", config.getUserPhoneId());
        bundle.putString("userId", TextUtils.isEmpty(config.getUserId()) ? SpConst.sRandomUserId : config.getUserId());
        bundle.putString("config", "");
        bundle.putInt("vencType", mSdkConfig.getEncoderType());
        bundle.putInt("position", config.getDevicePosition());
        bundle.putBoolean("useQueue", config.isQueue());
        bundle.putBoolean("fastLaunch", true);
        bundle.putInt("idleTime", config.getIdleTime());
        // Orientation 0 omits the key, so the launcher's default orientation applies.
        if (config.getOrientation() != 0) {
            bundle.putInt("orientation", config.getOrientation());
        }
        if (!TextUtils.isEmpty(config.getScreenShotUrl())) {
            bundle.putString("screenshot_callback_url", config.getScreenShotUrl());
        }
        return LaunchHelper.startCloudPhone(context, config, bundle, SCREENSHOT_DIR, "share");
    }

    /**
     * Generic form of the share calls above. It always returns true; the real outcome arrives only
     * through the listener.
     */
    @Override
    public boolean requestShareDeviceApi(CloudShareApiType type, Bundle params, ICloudSdkListener listener) {
        CloudAppClient.invokeCloudShareApi(type, params, new IRequestListener() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    listener.onMessage(200, response);
                }
            }

            @Override
            public void onError(String message) {
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
        return  true;
    }

    /**
     * Dispatches on type. Only RIGHTS_GRANT and RIGHTS_ROOM_REFRESH report back to the listener;
     * the others are fire-and-forget. An unmatched type does nothing and returns true. False is
     * returned only when a synchronous exception is thrown, for example by a null params.
     */
    @Override
    public boolean requestTphdApi(CloudTphdRightsApiType type, Bundle params, ICloudSdkListener listener) {
        try {
            if (type == CloudTphdRightsApiType.RIGHTS_ADD) {
                // token_array is read as a String array; a missing key passes null to the client.
                CloudAppClient.rightsAdd(params.getString("permissions"), params.getStringArray("token_array"));
            }else if (type == CloudTphdRightsApiType.RIGHTS_APPLY) {
                CloudAppClient.rightsApply(params.getString("permissions"),
                        params.getString("accessToken"),
                        params.getString("owner"));
            }else if (type == CloudTphdRightsApiType.RIGHTS_AUDIT) {
                // A missing audit_status reads as 0 through Bundle.getInt.
                CloudAppClient.rightsAudit(params.getString("permissions"),
                        params.getString("accessToken"),
                        params.getInt("audit_status"),
                        params.getString("owner"));
            }else if(type == CloudTphdRightsApiType.RIGHTS_GRANT){
                CloudAppClient.roomRightGrant(params.getString("userId"),
                        params.getString("permissions"), new IRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        if (listener != null) {
                            listener.onMessage(200, response);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (listener != null) {
                            listener.onMessage(400, message);
                        }
                    }
                });
            }else if (type == CloudTphdRightsApiType.RIGHTS_CANCEL) {
                CloudAppClient.rightsCancel(
                        params.getString("permissions"),
                        params.getString("accessToken"));
            }else if(type == CloudTphdRightsApiType.RIGHTS_ROOM_CLOSE){
                CloudAppClient.roomClose();
            }else if(type == CloudTphdRightsApiType.RIGHTS_VISITOR_EXIT){
                CloudAppClient.visitorExit(params.getStringArray("token_array"));
            }else if(type == CloudTphdRightsApiType.RIGHTS_ROOM_REFRESH){
                CloudAppClient.roomRightRefresh(params.getString("userId"), new IRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        if (listener != null) {
                            listener.onMessage(200, response);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (listener != null) {
                            listener.onMessage(400, message);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
