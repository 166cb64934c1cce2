/*
 * Runs the cloud player session as one process-wide instance on top of PlayerDaemon. Native player
 * notifications enter through handleNativeNotify, which either restarts the session at once,
 * forwards a message to the UI, or maps an error code for the UI callback through handleError and
 * uiPostTermination. Results reach the UI through sendUiMessage, with postOrDelayObject and
 * postOrDelayMessage holding a message back 500 ms while no separate UI handler is set, or through
 * CallbackDispatcher when the request bundle is marked as customized. Retries and termination
 * share the static stopped and playing flags: requestRetry posts retryTask on the main looper,
 * doRetry relaunches from a copy of the current request bundle, and stopPlayer cancels any retry
 * still pending. Room rights and visitor actions run as tasks on BackgroundExecutor, and
 * initPlayer, which initAndLaunch calls before launching, registers this service as player
 * listener and subscribes the room topics.
 */
package com.zallevan.client.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.queue.QueueManager;
import com.zallevan.client.request.HttpRequester;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.trace.AcsTracer;
import com.zallevan.client.trace.SdkCallbackTracer;
import com.zallevan.client.trace.StatusTracer;
import com.zallevan.client.trace.TokenCacheTracer;
import com.zallevan.client.utils.Utils;
import com.zallevan.client.utils.upload.UploadManager;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.widget.PlayerWidget;
import com.cylara.utils.AppContext;
import com.cylara.utils.BackgroundExecutor;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import ixdevia.sq.sq.launch.PlayerLauncher;
import ixdevia.license.cache.PlayerLicenseCache;
import ixdevia.player.SdkContext;
import ixdevia.player.message.MessageDispatcher;
import zennorio.client.core.player.PlayerDaemon;
import zennorio.client.core.player.PlayerListener;
import acs.player.core.service.PlayerStatus;
import acs.room.core.event.RoomEventHandler;

/**
 * Reached only through getInstance; it is both the daemon driving the native player and the
 * listener that initPlayer registers for it.
 */
public final class AcsPlayerService extends PlayerDaemon implements PlayerListener, RoomEventHandler.Callback {

    private final String logTag = "AcsPlayerService";

    /**
     * Instance-side dispatcher used on the customized-bundle paths for the expiry warning and
     * external messages; most other callbacks use CallbackDispatcher's static methods.
     */
    private final CallbackDispatcher playerHelper = new CallbackDispatcher();

    /**
     * Bound to the main looper; it delays UI messages and schedules retryTask, and uiHandler is
     * compared against it to tell whether a separate UI handler has been installed.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when native code 14 arrives and cleared on code 13.
     */
    private AtomicBoolean streamPaused = new AtomicBoolean(false);

    RoomEventHandler roomEventHandler = null;

    /**
     * Static, so it is shared by every caller; true from native code 13 until onPrepare or
     * setTerminated clears it, and read through isStreamPlaying.
     */
    private static volatile AtomicBoolean playing = new AtomicBoolean(false);

    private AtomicBoolean terminating = new AtomicBoolean(false);

    /**
     * Private, so the holder below creates the only instance.
     */
    private AcsPlayerService() {
        super();
    }

    /**
     * Holder idiom: the instance is built the first time getInstance touches this class, and JVM
     * class initialization makes that creation happen once even with concurrent callers.
     */
    private static class InstanceHolder {
        protected static final AcsPlayerService instance = new AcsPlayerService();
    }

    public static AcsPlayerService getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 停止播放
     */
    public void stopPlayer() {
        // Cancels a retry still waiting on the main looper and raises the stopped flag, so a later
        // doRetry closes and terminates instead of relaunching.
        Logger.d(logTag, " =======stop====== ");
        if (null != mainHandler) {
            mainHandler.removeCallbacks(retryTask);
        }
        stopped.set(true);
    }

    /**
     * While the flag stays true, every doRetry ends in closeAndTerminate; clearing it lets retries
     * relaunch again.
     */
    public void setStopped(boolean isStop){
        stopped.set(isStop);
    }

    public void onDataReceived(JSONObject info) {
        // Only the data object of the incoming JSON is dispatched, and nothing happens until
        // roomEventHandler is assigned.
        if (null != roomEventHandler) {
            roomEventHandler.dispatch(info.optJSONObject("data"));
        }
    }

    final void sendJsonResult(String json) {
        CallbackDispatcher.sendHttpResponseToUi(json);
    }

    protected void handleError(int error, String msg, boolean setFixMsg) {
        // Records the raw code in the tracer, optionally rewrites the message, then always maps
        // the code for the UI callback; for example handleError(1006, text, true) ends in
        // dispatchError(5021002, text after mapping).
        Logger.d(logTag, " STATE == " + state + " code is " + error + " msg is " + msg + ", escape " + setFixMsg);
        AcsTracer.getInstance().setOriginalCode(error);
        // With setFixMsg, the caller's text is replaced by the mapped message for the code or,
        // failing that, by the config string keyed by the code's decimal text, with the original
        // text passed as the fallback.
        if (setFixMsg) {
            String errMsg = Utils.getErrorMessage(error, msg);
            if (!TextUtils.isEmpty(errMsg)) {
                msg = errMsg;
            } else {
                msg = Utils.getConfigString(String.valueOf(error), msg);
            }
        }
        // The generic message 1201 is sent only when the launcher holds no valid bundle; the
        // mapped callback below is sent in every case.
        if (!PlayerLauncher.getInstance().hasValidBundle()) {
            sendErrorMessage(error, msg);
        }
        uiPostTermination(error, msg);
    }

    protected void sendErrorMessage(int what, String msg) {
        // The error code travels in arg1 and the text in obj of a message whose what is 1201.
        sendUiMessage(Message.obtain(null, 1201, what, 0, msg));
    }

    public void showMessage(int code, String msg) {
        notifyError(code, msg);
    }

    public void showErrorRes(int code, int resId) {
        // The string resource is resolved through the application context and then reported like
        // any other error.
        notifyError(code, AppContext.get().getString(resId));
    }

    public void notifyUi() {
        // With no player fragment of the app's, the UI messages go to CallbackDispatcher's
        // message callback on the main looper, which reports them to the app's callback.
        setUiHandler(new Handler(Looper.getMainLooper(), CallbackDispatcher.getMessageCallback()));
    }

    public void notifyExpired() {
        // Non-customized requests get message 5021006 through the UI handler; customized ones get
        // a direct callback with the same code and the expired_end string.
        Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
        if (!Utils.isCustomize(bundle)) {
            postOrDelayObject(5021006, Integer.valueOf(0));
        } else {
            CallbackDispatcher.handleFailure(5021006, AppContext.get().getString(R.string.expired_end));
        }
    }

    public void notifyWillExpire(long leftTime) {
        // Same split as notifyExpired: the remaining time goes to the UI handler as a Long in
        // message 5012, or to playerHelper for customized bundles.
        Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
        if (!Utils.isCustomize(bundle)) {
            postOrDelayObject(5012, Long.valueOf(leftTime));
        } else {
            playerHelper.notifyExpired(leftTime);
        }
    }

    public void notifyDisplayStatus() {
        postOrDelayObject(5009, Integer.valueOf(0));
    }

    public boolean isStarted() {
        // Reads the inherited state field: started means state 5 and initialized means state 1; no
        // other values are tested here.
        return state == 5;
    }

    boolean isInitialized() {
        Logger.d(logTag, "state is " + state);
        return state == 1;
    }

    public void setTerminated(boolean errorType) {
        // Both flags are cleared before handleTermination chooses between a retry and a final
        // stop.
        playing.set(false);
        terminating.set(false);
        handleTermination(errorType);
    }

    /**
     * Reports to the UI through notifyError and then to the callback tracer; a tracer failure is
     * only printed, so the UI report has already gone out.
     */
    @Override
    public void onError(int err, String msg) {
        notifyError(err, msg);
        try {
            SdkCallbackTracer.getInstance().reportCallback(err, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Terminations signalled by the player always pass true.
     */
    @Override
    public void onTerminated() {
        setTerminated(true);
    }

    /**
     * RoomCloseTask, RebootTask and TokenRenewTask each run once per call on BackgroundExecutor
     * and hold this service.
     */
    public void closeRoom() {
        BackgroundExecutor.getInstance().execute(new RoomCloseTask(this));
    }

    public void reboot() {
        BackgroundExecutor.getInstance().execute(new RebootTask(this));
    }

    public void renewToken() {
        BackgroundExecutor.getInstance().execute(new TokenRenewTask(this));
    }

    /**
     * One Runnable instance is kept so requestRetry and stopPlayer can remove it from mainHandler
     * before reposting or stopping.
     */
    private Runnable retryTask = new com.zallevan.client.player.RetryTask(this);

    /**
     * Static stop flag, set by stopPlayer and setStopped and read by doRetry.
     */
    static volatile AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Each subscription attaches a listener holding this service to one room topic; initPlayer
     * calls all three.
     */
    private void registerRoomUpdateInfo() {
        subscribe("roomUpdateInfo", new com.zallevan.client.player.RoomUpdateListener(this));
    }
    private void registerRoomReqPerm() {
        subscribe("roomReqPerm", new com.zallevan.client.player.RoomReqPermListener(this));
    }
    private void registerRoomRspPerm() {
        subscribe("roomRspPerm", new com.zallevan.client.player.RoomRspPermListener(this));
    }


    public void updateTokens(String accessToken, String secretKey) {
        // Returns without change when there is no current request or it has no bundle.
        if (PlayerRequestRouter.getCurrentRequest() == null) {
            Logger.d(logTag, " ***** getPlayerRequest is null **** ");
            return;
        }
        Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
        if (bundle == null) {
            Logger.d(logTag, " ***** bundle is null **** ");
            return;
        }
        // Each argument is stored under its own name, then the bundle is written back through
        // HttpRequester.
        bundle.putString("accessToken", accessToken);
        bundle.putString("secretKey", secretKey);

        HttpRequester.putBundleToRequest(bundle);
    }

    final void forwardPermissionResult(String info) {
        CallbackDispatcher.sendPermissionResultToUi(info);
    }

    /**
     * 外部数据消息---自定义数据通道数据 用于外部消息的处理
     *
     * @param msg
     */
    private void handleExtMessage(String msg) {
        Logger.d("onExtMessage", "=======onExtMessage=======" + msg);
        // Non-customized requests receive the text as message 11 through the UI handler;
        // customized ones get it from playerHelper.
        Bundle requestParams = PlayerRequestRouter.getCurrentRequest().getBundle();
        if (!Utils.isCustomize(requestParams)) {
            postOrDelayObject(11, msg);
        } else {
            playerHelper.handleMessage(msg);
        }
    }

    final void dispatchPermissionRequest(String data) {
        // The same data goes both to the UI handler as message 10003 and to the permission-request
        // callback.
        postOrDelayObject(10003, data);
        CallbackDispatcher.sendPermissionRequestToUi(data);
    }

    private void handleAcsMessage(String msg) {
        CallbackDispatcher.postPermissionMessage(msg);
    }

    private void handleSlotsInfoOld(String msg) {
        try {
            Logger.d(logTag, "onSlotsInfo = " + msg);
            // The raw text is stored Base64-encoded before parsing, so it is saved even when it is
            // not valid JSON; a parse failure is printed and no UI message follows.
            SdkContext.getPrefs().edit().putString("slots_info_old", Base64.encodeToString(msg.getBytes(), Base64.DEFAULT)).commit();

            final JSONObject jsonObject = new JSONObject(msg);
            int code = jsonObject.optInt("code");
            // Only a payload whose code field equals 2101 is forwarded, as message 1209 with arg1
            // 0; a missing code reads as 0 and is dropped.
            if (2101 == code) {
                Logger.d(logTag, jsonObject.toString());
                Message message = new Message();
                message.obj = jsonObject;
                message.what = 1209;
                message.arg1 = 0;
                sendUiMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void doRetry() {
        // The guards run in order: a paused player or a last retry code of -1 leaves everything as
        // it is, while a stopped player is closed and terminated instead of relaunched.
        if (isPaused()) {
            Logger.d(logTag," doRetry retry paused ");
            return;
        }
        int lastRetryCode = RetryHelper.getInstance().getLastRetryCode();
        if(-1 == lastRetryCode){
            Logger.d(logTag," doRetry  lastRetryCode  is -1 , no handle  ");
            return;

        }
        if(stopped.get()){
            Logger.d(logTag," doRetry stop , no handle  ");
            closeAndTerminate();
            return;
        }
        Logger.d(logTag, "PlayerLauncher doRetry start " + System.currentTimeMillis());
        // Resets the launcher start time, so the first-frame timing logged in handleNativeNotify
        // measures from this retry.
        PlayerLauncher.getInstance().startTime = System.currentTimeMillis();

        Bundle bundle = new Bundle();
        // Copies the current request bundle, so the retry flag and method written below go only
        // into the copy and not into the stored request.
        bundle.putAll(PlayerRequestRouter.getCurrentRequest().getBundle());
        Logger.d(logTag, "doRetry IN");

        bundle.putBoolean("retry", true);
        // The bundle carries tokens and keys, so only its keys are logged
        Logger.d(logTag, bundle.keySet().toString());

        bundle.getString("userId");
        bundle.getString("token");
        String method = bundle.getString("method");
        Logger.d(logTag, "method is "+method);

        bundle.putString("method", method);
        // Without useQueue, which defaults to false, the copy is launched directly; with it, the
        // copy is queued against the player fragment.
        boolean useQueue = bundle.getBoolean("useQueue", false);
        if (!useQueue) {
            PlayerLauncher.getInstance().launchAsync(bundle);
        } else {
            QueueManager.getInstance().startWithQueue(Utils.getPlayerFragment(), bundle);
        }


    }

    private void sendMessageDelayed(int what, long delay) {
        // Sends a message with no payload; onStarted uses it for 1202.
        sendUiMessageDelayed(Message.obtain(null, what, null), delay);
    }

    private void postCheckDelayed() {
        Logger.d(logTag, Thread.currentThread().toString());
        // Schedules PlayerCallbackRunner 600 ms later on the inherited handler; when there is no
        // handler, nothing is scheduled.
        Handler handler = this.handler;
        if (null != handler) {
            handler.postDelayed(new PlayerCallbackRunner(this), 600L);
        }
    }

    /**
     * Token renewal is cancelled only when useTokenRenewal is on, the same flag under which
     * onStarted starts it, and launcher state is cleared before the base release runs.
     */
    @Override
    protected void handlePlayerRelease() {
        if (CallbackDispatcher.FeatureFlags.useTokenRenewal) {
            TokenRenewal.cancel();
        }
        PlayerLauncher.getInstance().clear();
        super.handlePlayerRelease();
    }

    /**
     * Unlike release, the base terminate runs first; then launcher state, the queue and the expiry
     * timer are cleared.
     */
    @Override
    protected void handlePlayerTerminate() {
        super.handlePlayerTerminate();
        PlayerLauncher.getInstance().clear();
        QueueManager.getInstance().quitQueue();
        ExpiredTimer.getInstance().cancelExpiry();
    }

    /**
     * Launch tracking and the static playing flag are reset, and uploads are prepared with the new
     * bundle, before the base preparation decides the result.
     */
    @Override
    protected boolean onPrepare(Bundle bundle) {
        AcsTracer.getInstance().recordSessionStart(bundle);
        playing.set(false);
        UploadManager.connectChannel(bundle);
        return super.onPrepare(bundle);
    }

    public void initPlayer(boolean bundle) {
        // Drops any messages still queued on the current UI handler, so callbacks from an earlier
        // session are not delivered.
        Handler uiHandler = this.uiHandler;
        if (null != uiHandler) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        // ServiceInitTask is posted to the main looper rather than run inline; this service then
        // registers itself as player listener and subscribes the three room topics.
        mainHandler.post(new ServiceInitTask(this));
        setPlayerListener(this, null);
        registerRoomUpdateInfo();
        registerRoomReqPerm();
        registerRoomRspPerm();
    }



    private void handleTermination(boolean isRemoteEnd) {
        // Closes the player first, then either schedules a retry or stops for good and reports the
        // stored error; any exception in this sequence is ignored.
        try {
            closeAndTerminate();
            // The retrying flag is cleared first; a retry is chosen only when the last retry code
            // is retryable and RetryHelper still allows another attempt.
            RetryHelper.getInstance().setRetrying(false);
            int lastRetryCode = RetryHelper.getInstance().getLastRetryCode();
            boolean retrying = RetryHelper.getInstance().isRetryable(lastRetryCode) && RetryHelper.getInstance().shouldRetry();
            Logger.d(logTag, "============onTerminated  retrying ============" + retrying + " errCode  == " + lastRetryCode);
            if (!retrying) {
                stopPlayer();
                int errCode = RetryHelper.getInstance().getErrCode();
                String errMsg = RetryHelper.getInstance().getErrMsg();
                Logger.d(logTag, String.format(" code is %s  , msg is %s ", errCode, errMsg));

                // The stored error is reported only when its code is positive and its message is
                // non-empty, so code 0 or an empty text sends nothing.
                if (errCode > 0 && !TextUtils.isEmpty(errMsg)) {
                    notifyError(errCode, errMsg);
                }
                // The callback dispatcher is destroyed unless the last retry code is -1; in that
                // case it is left in place and the case is only logged.
                if(-1 != lastRetryCode){
                    CallbackDispatcher.destroy();
                } else{
                    Logger.d(logTag, "============callbackTerminatedToUi error code is -1 ============");
                }

            } else {
                // When retrying, the retry is scheduled through RetryHelper and the player is not
                // stopped.
                RetryHelper.getInstance().retryLater();
            }
        } catch (Exception e) {

        }
    }

    protected boolean isStreamPlaying() {
        return playing.get();
    }

    public void runOnUi() {
        // Posts HolderRunnable to the inherited handler; returns silently when there is none.
        Handler handler = this.handler;
        if (null == handler) {
            return;
        }
        handler.post(new com.zallevan.client.player.HolderRunnable(this));
    }

    /**
     * The trace track id is recorded first; a token failure that shouldRetry accepts restarts
     * through RetryHelper with code 1006 and zero delay, then returns before any other handling,
     * including the base class.
     */
    @Override
    protected void handleNativeNotify(int what, int trackId, AcsPlayer.AcsArgs args) {
        AcsTracer.getInstance().setTrackId(trackId);
        int code = args.code;
        Logger.d(logTag, "handleNativeNotify code = " + code + ", value " + args.value + ", msg " + args.msg);
        boolean isGoRetry = shouldRetry(code, args);
        Logger.d(logTag, "handleNativeNotify isGoRetry = " + isGoRetry);

        if (isGoRetry) {
            // do retry
            RetryHelper.getInstance().doRetry(1006, 0L);
            TokenCacheTracer.getInstance().reportTokenCache(PlayerLauncher.getInstance().getBundle2(), "云机RTSA Token失效，端侧走AutoStream", "" + (System.currentTimeMillis() - PlayerLauncher.getInstance().startTime));
            return;
        }
        // First frame: retry state is reset, the init callback and message 32 are sent, and the
        // time since launch and since the last start is traced and logged.
        if (code == 32) {
            try {
                RetryHelper.getInstance().reset();
                CallbackDispatcher.postSuccessMessage();
                postOrDelayObject(32, args.msg);
                TokenCacheTracer.getInstance().reportTokenCache(PlayerLauncher.getInstance().getBundle2(), "ReceivedFirstIFrame", System.currentTimeMillis() - PlayerLauncher.getInstance().launchTime + "ms");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.i(logTag, "PlayerLauncher cost time [FirstIFrame --> launch]  " +
                    (System.currentTimeMillis() - PlayerLauncher.getInstance().launchTime) + "ms");
            Logger.i(logTag, "PlayerLauncher cost time [FirstIFrame --> start]  " +
                    (System.currentTimeMillis() - PlayerLauncher.getInstance().startTime) + "ms");
        }
        // Code 6 with value 1009 is reported with the admin_lost string and returns here, so the
        // base class never sees it.
        if (code == 6) {
            switch (args.value) {
                case 1009:
                    onErrorResource(args.value, R.string.admin_lost);
                    return;
            }
        }

        // -999 skips the base handler and is handled only in the switch; every other code passes
        // through the base handler before the switch.
        if (-999 != code) {
            Logger.d(logTag, String.format(" code is %s , exc handleNativeNotify", code));
            super.handleNativeNotify(what, trackId, args);
        }

        switch (code) {
            case -999: {
                // When the socket type changed, an error is shown only if RetryHelper allows no
                // further attempt, and 5021108 is dispatched either way; when it did not change,
                // the connection failure is reported directly.
                boolean changeSockTypeIfNeeded = adjustSocketType(trackId);
                Logger.d(logTag, "ACSERR_NETWORK_NOT_AVAILABLE  changeSockTypeIfNeeded = " + changeSockTypeIfNeeded);
                if (changeSockTypeIfNeeded) {
                    boolean canRetry = RetryHelper.getInstance().shouldRetry();
                    if (!canRetry) {
                        Logger.d(logTag, "ACSERR_NETWORK_NOT_AVAILABLE  canRetry = " + RetryHelper.getInstance().getRetryCount());
                        onErrorResource(code, R.string.conn_fail);
                    }
                    CallbackDispatcher.handleFailure(5021108, Utils.getErrorMessage(code, AppContext.get().getString(R.string.conn_fail)));
                } else {
                    onErrorResource(code, R.string.conn_fail);
                }
                break;
            }
            case -992:
                onErrorResource(code, R.string.poor_network);
                break;
            case 5: {
                // Code 5 schedules the delayed check; only a bundle that is neither customized nor
                // embedded opens AcsPlayerActivity, while the others receive message 5 through the
                // UI handler, and the expiry timer then starts from the launcher bundle.
                final Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
                postCheckDelayed();
                boolean isCustomize = Utils.isCustomize(bundle);
                boolean isEmbedded = Utils.isEmbedded(bundle);
                if (!isCustomize && !isEmbedded) {
                    AcsPlayerActivity.launch(bundle);
                } else {
                    postOrDelayObject(5, args.msg);
                }
                ExpiredTimer.getInstance().startExpiryCheck(PlayerLauncher.getInstance().getBundle2());
                break;
            }
            case 11:
                handleExtMessage(args.msg);
                break;
            case 20:
                postOrDelayObject(1206, args.msg);
                break;
            case 30:
                CallbackDispatcher.postUserIdleMessage();
                break;
            case 2101:
                handleSlotsInfoOld(args.msg);
                break;
            case 2103:
                handleAcsMessage(args.msg);
                break;
            // 13 marks the stream as playing and unpaused; 14 below only marks it paused and
            // leaves playing unchanged.
            case 13:
                streamPaused.set(false);
                playing.set(true);
                break;
            case 14:
                streamPaused.set(true);
                break;
            case 15: {
                // The launcher is told the channel is ready, and the clientGroupCode from the
                // request bundle, if it has one, is sent to the cloud app.
                final Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
                PlayerLauncher.getInstance().recordNewCodec();
                postClientGroupCode(bundle.getString("clientGroupCode"));
                break;
            }
            default:
                break;

        }
    }

    private boolean shouldRetry(int code, AcsPlayer.AcsArgs args) {
        // True for two token failures: code 6 with value -998 whose message has the checked marker
        // or 50711002 and also contains 501, and code -989 with value 501 or 501 in its message;
        // each matched case, and code 1006, evicts the cached license for the launcher bundle.
        boolean shouldRetry = false;
        if (code == 6 && args.value == -998) {
            String detailMsg = args.msg;
            Logger.d(logTag, "handleNativeNotify detailMsg " + detailMsg);
            if (!TextUtils.isEmpty(detailMsg)
                    && (detailMsg.contains("RTSA")
                    || detailMsg.contains(Integer.toString(50711002)))) {
                Logger.d(logTag, "RTSA cloudphone resp Error reset cache token ");
                PlayerLicenseCache.getInstance().remove(PlayerLauncher.getInstance().getBundle2());
                // Eviction and retry are decided separately: a message holding 50711002 and no
                // other 501 evicts the license but does not retry, because 50711002 contains no
                // 501 substring.
                if (detailMsg.contains("501")) {
                    Logger.i(logTag, "handleNativeNotify RTSA token invailad need to remove license and go auto stream do retry  ");
                    shouldRetry = true;
                }
            }
        }
        if (code == -989) {
            if (args.value == 501 || args.msg.contains("501")) {
                Logger.d(logTag, " ACSERR_RTSA_ERROR 501 ");
                PlayerLicenseCache.getInstance().remove(PlayerLauncher.getInstance().getBundle2());
                Logger.i(logTag, "handleNativeNotify RTSA code = -989, value 501 need to remove license and go auto stream do retry  ");
                shouldRetry = true;
            }

        }

        // 1006 evicts the cached license here but never sets the retry result.
        if (code == 1006) {
            // acs token invaild need to remove license
            Logger.d(logTag, "RTSA INVALID_TOKEN ");
            PlayerLicenseCache.getInstance().remove(PlayerLauncher.getInstance().getBundle2());
        }
        return shouldRetry;
    }

    protected void notifyError(int code, String msg) {
        // Every notifyError asks handleError for the mapped message text.
        handleError(code, msg, true);
    }

    void requestRetry(int errCode, long delay) {
        Logger.d(logTag, String.format(" errCode %s  request retry , delay is %s", errCode, delay));
        // Any earlier pending retry is removed so that only one is queued, and the player is
        // marked inactive before retryTask runs after the given delay.
        mainHandler.removeCallbacks(retryTask);
        setActive(false);
        mainHandler.postDelayed(retryTask, delay);
    }

    /**
     * An inactive player is not playing, so a failure reported while a retry waits still reaches
     * the app.
     */
    private void setActive(boolean active) {
        playing.set(active);
    }

    /**
     * Hands a value of the session to the UI handler as message what (CallbackDispatcher's
     * setSessionParam).
     */
    void setSessionValue(int what, Object value) {
        postOrDelayObject(what, value);
    }

    public void applyRights(String auditToken, String permissions, String rightOwner) {
        // Rights application, audit and cancellation and visitor exit all run on
        // BackgroundExecutor, each task holding this service.
        BackgroundExecutor.getInstance().execute(new com.zallevan.client.player.RightsApplyTask(this, auditToken, permissions, rightOwner));
    }

    public void auditRights(String applyToken, String permissions, int auditStatus, String rightOwner) {
        BackgroundExecutor.getInstance().execute(new com.zallevan.client.player.RightsAuditTask(this, applyToken, permissions, auditStatus, rightOwner));
    }

    @Override
    public void onPauseChanged(boolean isPause) {
        // The pause state travels as arg1 of message 1203: 1 when paused, 0 when resumed.
        postOrDelayMessage(1203, isPause ? 1 : 0, 0);
    }

    @Override
    public void onDisplayChanged(int orientation) {
        // The display value travels unchanged as arg1 of message 1210.
        postOrDelayMessage(1210, orientation, 0);
    }

    @Override
    public void onStarted() {
        UploadManager.reloadPendingUploads();
        // Room rights are refreshed only when a current slot exists; then the current request
        // bundle is stored, and token renewal starts only under useTokenRenewal.
        Slot slot = AcsAdapter.getInstance().getSlotInfo();
        if (slot != null) {
            CloudAppClient.roomRightRefresh(slot.token, new RoomRightRefreshListener(this));
        }
        HttpRequester.putBundleToRequest(PlayerRequestRouter.getCurrentRequest().getBundle());
        if (CallbackDispatcher.FeatureFlags.useTokenRenewal) {
            TokenRenewal.schedule(-1, -1);
        }
        try {
            AcsTracer.getInstance().recordPlaying();
        } catch (Exception e) {
        }
        // Tracer and idle-time failures are caught, so the 1202 message is still sent 100 ms
        // later; the idle time is 0 when the launcher bundle has no idleTime.
        try {
            CallbackDispatcher.setIdleTime(PlayerLauncher.getInstance().getBundle2().getInt("idleTime", 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendMessageDelayed(1202, 100L);
    }

    /**
     * The prepared, released, status and sample callbacks are accepted and do nothing.
     */
    @Override
    public void onPrepared() {
    }

    @Override
    public void onReleased() {
    }

    @Override
    public void onStatus(PlayerStatus status) {
    }

    @Override
    public void onSample(int type, StreamSample sample) {
    }

    @Override
    public void bindWidget(PlayerWidget widget, String... params) {
        // Widget binding is passed straight to SdkContext with the same parameters.
        SdkContext.bindWidget(widget, params);
    }

    public void visitorExit(String... tokens) {
        // One task per token; an empty array schedules none. cancelRights below follows the same
        // rule for its tokens.
        for (String token : tokens) {
            BackgroundExecutor.getInstance().execute(new com.zallevan.client.player.VisitorExitTask(this, token));
        }
    }

    public void cancelRights(String permissions, String... tokens) {
        for (String token : tokens) {
            BackgroundExecutor.getInstance().execute(new RightsCancelTask(this, token, permissions));
        }
    }

    public void grantRights(final String permissions, final String... userIds) {
        for (String userId : userIds) {
            // One task per user id: the grant result is wrapped as a rightsAdd object with the
            // user id as token and the permissions under their own name, or result false with the
            // exception text on failure.
            BackgroundExecutor.getInstance().execute(() -> {
                final JSONObject jsonObject = new JSONObject();
                try {
                    boolean result = PlayerRequestRouter.getCurrentRequest().grantCtrl(AppContext.get(), userId, permissions);
                    jsonObject.putOpt("action", "rightsAdd");
                    JSONObject params = new JSONObject();
                    params.putOpt("token", userId);
                    params.putOpt("permissions", permissions);
                    jsonObject.putOpt("params", params);
                    jsonObject.putOpt("result", result);
                    jsonObject.putOpt("message", "");

                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        jsonObject.putOpt("result", false);
                        jsonObject.putOpt("message", e.getMessage());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } finally {
                    // Runs in finally, so the UI gets exactly one JSON reply per user id whether
                    // the grant succeeded or threw.
                    sendJsonResult(jsonObject.toString());
                }
            });
        }
    }

    public void uploadApk(String pkgName, String filePath, IRequestListener requestListener) {
        // APK upload is passed straight to UploadManager with the caller's listener.
        UploadManager.uploadApk(pkgName, filePath, requestListener);
    }

    @Override
    protected void handlePlayerPause(boolean pause, int reason) {
        super.handlePlayerPause(pause, reason);
        // The base handler applies the pause first; a pause traces its reason, while a resume also
        // schedules the delayed check before tracing.
        if (pause) {
            AcsTracer.getInstance().recordPause(reason);
            StatusTracer.getInstance().reportPause();
        } else{
            postCheckDelayed();
            AcsTracer.getInstance().recordResume(reason);
            StatusTracer.getInstance().reportResume();
        }
    }

    public void onException(Exception e) {
        // Uses the code carried by AcsPlayerException; any other exception is reported as 5021000
        // with its own message.
        int code;
        if (e instanceof AcsPlayerException) {
            code = ((AcsPlayerException) e).getCode();
        } else {
            code = 5021000;
        }
        String message = e.getMessage();
        Handler uiHandler = this.uiHandler;
        // Sent at once when a separate UI handler exists; otherwise it is sent from mainHandler
        // after 500 ms, the same rule that postOrDelayObject uses.
        if (null != uiHandler && uiHandler != mainHandler) {
            sendErrorMessage(code, message);
        } else {
            final int errorCode = code;
            mainHandler.postDelayed(() -> sendErrorMessage(errorCode, message), 500L);
        }
    }

    public int getPlayState() {
        // getPlayState and getState both return the inherited state field.
        return state;
    }

    public int getState() {
        return state;
    }

    /**
     * 获取远程房间ID
     *
     * @return
     */
    public String getRoomSession() {
        String roomSession = "";
        // Empty unless isPlaying; then the roomSession string from the current request bundle, or
        // empty when the key is absent.
        if (isPlaying()) {
            roomSession = PlayerRequestRouter.getCurrentRequest().getBundle().getString("roomSession", "");
        }
        return roomSession;
    }

    public Looper getLooper() {
        Handler handler = this.handler;
        // Null when no inherited handler has been set.
        if (null == handler) {
            return null;
        }
        return handler.getLooper();
    }

    // Maps native termination codes to the codes reported to the UI callback
    void uiPostTermination(int code, String msg) {
        // For example, code 1006 becomes 5021002 and both -999 and -993 become 5021100; codes
        // without a case pass through unchanged, and any exception while dispatching is ignored.
        try {
            Logger.d(logTag, "uiPostTermination CODE is " + code);
            switch (code) {
                case -1000:
                    CallbackDispatcher.handleFailure(5021001, msg);
                    break;
                case -999:
                case -993:
                    CallbackDispatcher.handleFailure(5021100, msg);
                    break;
                case -989:
                    Logger.d(logTag, " ACSERR_RTSA_ERROR ");
                    // -989 also evicts the cached license and records the message in the tracer
                    // before dispatching.
                    PlayerLicenseCache.getInstance().remove(PlayerLauncher.getInstance().getBundle2());
                    AcsTracer.getInstance().setRtsaErrorMessage(msg);
                    CallbackDispatcher.handleFailure(5021109, msg);
                    break;
                case 2: {
                    // Code 2 first sends a screenshot notification when both
                    // screenshot_callback_url and userPhoneId are set, adding compress false only
                    // when the bundle has no compress key, so an existing value is kept.
                    Bundle bundle = PlayerRequestRouter.getCurrentRequest().getBundle();
                    if (null != bundle
                            && !TextUtils.isEmpty(bundle.getString("screenshot_callback_url"))
                            && !TextUtils.isEmpty(bundle.getString("userPhoneId"))) {
                        if (!bundle.keySet().contains("compress")) {
                            bundle.putBoolean("compress", false);
                        }
                        CloudAppClient.notifyScreenshot(bundle, null);
                    }
                    CallbackDispatcher.handleFailure(5021103, msg);
                    break;
                }
                case 17:
                    CallbackDispatcher.handleFailure(5021008, msg);
                    break;
                case 1001:
                    CallbackDispatcher.handleFailure(5021003, msg);
                    break;
                case 60110017:
                    CallbackDispatcher.handleFailure(5021018, msg);
                    break;
                case 1003:
                    CallbackDispatcher.handleFailure(5021004, msg);
                    break;
                case 1004:
                    CallbackDispatcher.handleFailure(5021005, msg);
                    break;
                case 10001:
                    CallbackDispatcher.handleFailure(5021010, msg);
                    break;
                case 10002:
                    CallbackDispatcher.handleFailure(5021012, msg);
                    break;
                case -995:
                case -994:
                    CallbackDispatcher.handleFailure(5021104, msg);
                    break;
                case 1006:
                    CallbackDispatcher.handleFailure(5021002, msg);
                    break;
                case 1007:
                case 1008:
                    CallbackDispatcher.handleFailure(5021106, msg);
                    break;
                case 1009:
                    CallbackDispatcher.handleFailure(5021105, msg);
                    break;
                case 1011:
                    CallbackDispatcher.handleFailure(5021009, msg);
                    break;
                case 1012:
                case 1014:
                    CallbackDispatcher.handleFailure(5021107, msg);
                    break;
                case 1013:
                    CallbackDispatcher.handleFailure(5021011, msg);
                    break;
                case 60110013:
                    CallbackDispatcher.handleFailure(5021013, msg);
                    break;
                case 60110014:
                    CallbackDispatcher.handleFailure(5021014, msg);
                    break;
                case 60110015:
                    CallbackDispatcher.handleFailure(5021016, msg);
                    break;
                default:
                    CallbackDispatcher.handleFailure(code, msg);
                    break;
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onExtraData(JSONObject msg) {
        // Extra data from the player is handed on to MessageDispatcher.
        MessageDispatcher.sendExtraMessage(msg);
    }

    public boolean initAndLaunch(Bundle params) {
        // Sets up the listener and subscriptions through the singleton, then returns the base
        // launch result.
        AcsPlayerService.getInstance().initPlayer(true);
        return super.launch(params);
    }

    final void handleSlotsInfo(String msg) {
        try {
            Logger.d(logTag, "onSlotsInfo = " + msg);
            // Unlike handleSlotsInfoOld, this stores the text under slots_info and always forwards
            // the parsed object as message 1209 with arg1 1, then passes the raw text to
            // postAcquireCtrlMessage; invalid JSON stops after the store.
            SdkContext.getPrefs().edit().putString("slots_info", Base64.encodeToString(msg.getBytes(), Base64.DEFAULT)).commit();
            final JSONObject jsonObject = new JSONObject(msg);
            Message message = new Message();
            message.obj = jsonObject;
            message.what = 1209;
            message.arg1 = 1;
            sendUiMessage(message);
            CallbackDispatcher.postAcquireCtrlMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void postClientGroupCode(String clientGroupCode) {
        // Null or empty codes are skipped; otherwise the cloud app receives a JSON object with
        // funcName setClientGroupCode and the code as value.
        if (TextUtils.isEmpty(clientGroupCode)) {
            Logger.d(logTag, " postClientGroupCode clientGroupCode is null ");
            return;
        }
        try {
            JSONObject customJsonObject = new JSONObject();
            customJsonObject.putOpt("funcName", "setClientGroupCode");
            customJsonObject.put("value", clientGroupCode);

            MessageDispatcher.sendToCloudApp(customJsonObject.toString());
            Logger.d(logTag, " postClientGroupCode is  " + customJsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void postOrDelayMessage(int what, int arg1, int arg2) {
        Handler uiHandler = this.uiHandler;
        // A message goes out at once only when a UI handler other than mainHandler is installed;
        // otherwise sendUiMessage is called from mainHandler 500 ms later, when that delayed task
        // runs.
        if (null != uiHandler && (uiHandler != mainHandler)) {
            sendUiMessage(Message.obtain(null, what, arg1, arg2));
        } else {
            Logger.d(logTag, " ========  not set ui handle delay 500 ======= " + what);
            mainHandler.postDelayed(() -> {
                sendUiMessage(Message.obtain(null, what, arg1, arg2));
            }, 500L);
        }
    }

    protected void postOrDelayObject(int what, Object value) {
        Handler uiHandler = this.uiHandler;
        // Same rule as postOrDelayMessage, for messages whose payload travels in obj; the value is
        // captured by the delayed task unchanged.
        if (null != uiHandler && uiHandler != mainHandler) {
            sendUiMessage(Message.obtain(null, what, value));
        } else {
            Logger.d(logTag, " ========  not set ui handle delay 500 ======= " + what);
            mainHandler.postDelayed(() -> {
                sendUiMessage(Message.obtain(null, what, value));

            }, 500L);
        }
    }
}
