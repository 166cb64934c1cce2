/*
 * Starts a cloud player session by one of three paths: start (first trying a cached license), join
 * or share. Each path stores a bundle in the current request from PlayerRequestRouter and then
 * calls AcsPlayerService.initAndLaunch on the bundle the request holds. launchAsync submits a
 * LaunchTask to a shared cached thread pool, and LaunchTask picks the path. clear shuts that pool
 * down and interrupts the task, and getInstance builds a new pool on its next call. Trace uploads,
 * i18n downloads and license refreshes go to BackgroundExecutor as small Runnables that all read
 * the same current request.
 */
package ixdevia.sq.sq.launch;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import ixdevia.license.cache.PlayerLicenseCache;

import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.player.CallbackDispatcher;
import com.zallevan.client.player.RetryHelper;
import com.zallevan.client.request.IRequest;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.request.HttpRequester;
import com.zallevan.client.trace.AcsTracer;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.AppContext;
import com.cylara.utils.BackgroundExecutor;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;

import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class PlayerLauncher {
    /**
     * Static, so shutdownNow in clear affects the pool that every caller shares; getInstance
     * replaces it once it is shut down or terminated.
     */
    private static ExecutorService executor;
    private static volatile PlayerLauncher instance = null;

    /**
     * Never set in this class; LaunchTask logs launchTime minus startTime as the delay from start
     * to launch.
     */
    public long startTime;
    /**
     * Written by LaunchTask at the moment it begins running.
     */
    public long launchTime;
    /**
     * Holds only the most recent launch submitted by launchAsync, so that clear can interrupt it.
     */
    private Future<?> task;


    /**
     * Reads the session bundle now, on the launching thread, and passes it with the caller's
     * bundle to UpdateLicenseTask, which updates tokens and the license cache in the background.
     */
    private void cacheLaunchBundle(Bundle bundle) {
        Bundle currentBundle = PlayerRequestRouter.getCurrentRequest().getBundle();
        BackgroundExecutor.getInstance().execute(new UpdateLicenseTask(this, bundle, currentBundle));
    }

    /**
     * Tries a launch from a cached license. userId stands in for an empty userPhoneId, and the
     * cache is checked for pkgName and that id. The server then verifies the license, and only
     * code 0 leads to initAndLaunch. A missing license, code -1, a failed init or any exception
     * returns false, and LaunchTask then does a normal start.
     */
    final boolean launchFromCache(Context context, Bundle bundle) {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            String pkgName = bundle.getString("pkgName");
            String userPhoneId = bundle.getString("userPhoneId");
            if (TextUtils.isEmpty(userPhoneId)) {
                userPhoneId = bundle.getString("userId");
            }
            Logger.i("PlayerLauncher", "startImplFromCache userPhoneId = " + userPhoneId);
            boolean licenseExists = PlayerLicenseCache.getInstance().checkLicense(pkgName, userPhoneId);
            Logger.i("PlayerLauncher", "PlayerLicenseCache isExist = " + licenseExists);
            if (!licenseExists) {
                return false;
            }
            Bundle license = PlayerLicenseCache.getInstance().getLicense(userPhoneId);
            if (license == null) {
                return false;
            }
            // The caller's clientGroupCode replaces whatever the cached license holds before the
            // license is verified and used.
            license.putString("clientGroupCode", bundle.getString("clientGroupCode"));
            try {
                int verifyCode = verifyLicense(context, license, 0);
                Logger.d("PlayerLauncher", "requestHttpLicenseVerify resp code  " + verifyCode);
                // Worked cases: code -1 returns false, which sends LaunchTask to launchStart. Code
                // 1 stays true and skips init, so no second start follows the rejection message.
                // Code 0 returns the result of initAndLaunch.
                boolean launched = true;
                if (verifyCode == -1) {
                    launched = false;
                }
                if (launched && verifyCode == 0) {
                    Logger.d("PlayerLauncher", "callSuperLaunch " + license.keySet());
                    launched = AcsPlayerService.getInstance().initAndLaunch(license);
                    Logger.i("PlayerLauncher", "===> getPlayerLicenseVerify callSuperLaunch result = " + launched);
                    if (launched) {
                        // The license becomes the current request bundle, and the launch bundle is
                        // cached, only after init has succeeded.
                        PlayerRequestRouter.getCurrentRequest().putBundle(license);
                        cacheLaunchBundle(bundle);
                    }
                }
                long currentTimeMillis2 = System.currentTimeMillis();
                Logger.i("PlayerLauncher", String.format("For Cache endConnect is %s , cost is %s ", new Object[]{Long.valueOf(currentTimeMillis2), Long.valueOf(currentTimeMillis2 - currentTimeMillis)}));
                return launched;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
    }

    final boolean launchShare(Context context, Bundle bundle) {
        try {
            // Share always overwrites pkgs with android, whatever the caller set.
            bundle.putString("pkgs", "android");
            // init reads back the bundle stored in the request, not the local one, so any change
            // that openSharedDevice makes to it reaches the player.
            PlayerRequestRouter.getCurrentRequest().putBundle(bundle);
            PlayerRequestRouter.getCurrentRequest().openSharedDevice(context, bundle);
            long currentTimeMillis = System.currentTimeMillis();
            Logger.i("PlayerLauncher", " shareConnect  begin = " + currentTimeMillis);
            boolean connected = AcsPlayerService.getInstance().initAndLaunch(PlayerRequestRouter.getCurrentRequest().getBundle());
            long currentTimeMillis2 = System.currentTimeMillis();
            Logger.i("PlayerLauncher", String.format("shareConnect is %s ,  retry count %s ，cost is %s ", new Object[]{Long.valueOf(currentTimeMillis2), Integer.valueOf(RetryHelper.getInstance().getRetryCount()), Long.valueOf(currentTimeMillis2 - currentTimeMillis)}));
            return connected;
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike join and start, share reports every exception, including an
            // InterruptedIOException.
            AcsPlayerService.getInstance().onException(e);
            return false;
        }
    }

    /**
     * Returns 0 when the cached license is valid, 1 when it was rejected and a message was shown,
     * and -1 when the launch should fall back to a regular start.
     */
    private int verifyLicense(Context context, Bundle bundle, int attempt) throws Exception {
        // Stays -1 for an empty response, and for a false result whose type is not 2.
        int result = -1;
        String playerLicenseVerify = PlayerRequestRouter.getCurrentRequest().getPlayerLicenseVerify(context, bundle);
        Logger.i("PlayerLauncher", "getPlayerLicenseVerify resp data = " + playerLicenseVerify);
        if (!TextUtils.isEmpty(playerLicenseVerify)) {
            Logger.i("PlayerLauncher", " getPlayerLicenseVerify response ok ");
            // A response that is not JSON throws JSONException out of this method; launchFromCache
            // catches it and returns false.
            JSONObject response = new JSONObject(playerLicenseVerify);
            Logger.i("PlayerLauncher", "getPlayerLicenseVerify result " + response.toString());
            if (response.optBoolean("result")) {
                Logger.i("PlayerLauncher", " getPlayerLicenseVerify available !!! ");
                result = 0;
            } else if (response.optInt("type") == 2) {
                String msg = response.optString("msg");
                if (TextUtils.isEmpty(msg)) {
                    msg = AppContext.getContext().getResources().getString(R.string.connect_error);
                }
                Logger.i("PlayerLauncher", " getPlayerLicenseVerify unavailable to show dialog ...");
                // The callbacks are recycled and the thread sleeps 500 ms before the message with
                // code 5021200 is shown. An interrupt during the sleep throws out to
                // launchFromCache, which returns false.
                CallbackDispatcher.recycle();
                Thread.sleep(500);
                AcsPlayerService.getInstance().showMessage(5021200, msg);
                result = 1;
            } else {
                Logger.i("PlayerLauncher", " getPlayerLicenseVerify go autostream !!! ");
            }
        }
        return result;
    }

    final boolean launchJoin(Context context, Bundle bundle) {
        try {
            // Join keeps a pkgs value that the caller supplied and fills in qcom.android only when
            // it is empty.
            if (TextUtils.isEmpty(bundle.getString("pkgs"))) {
                bundle.putString("pkgs", "qcom.android");
            }
            Logger.i("PlayerLauncher", "joinImpl " + bundle.keySet());
            PlayerRequestRouter.getCurrentRequest().putBundle(bundle);
            PlayerRequestRouter.putRequestBundle(context);
            PlayerRequestRouter.getCurrentRequest().join(context);
            long currentTimeMillis = System.currentTimeMillis();
            Logger.i("PlayerLauncher", " joinConnect  begin = " + currentTimeMillis);
            boolean connected = AcsPlayerService.getInstance().initAndLaunch(PlayerRequestRouter.getCurrentRequest().getBundle());
            long currentTimeMillis2 = System.currentTimeMillis();
            Logger.i("PlayerLauncher", String.format("joinConnect is %s ,  retry count %s ，cost is %s ", new Object[]{Long.valueOf(currentTimeMillis2), Integer.valueOf(RetryHelper.getInstance().getRetryCount()), Long.valueOf(currentTimeMillis2 - currentTimeMillis)}));
            return connected;
        } catch (Exception e) {
            e.printStackTrace();
            // An InterruptedIOException, which the interrupt from clear can raise during I/O, is
            // only logged; every other exception is reported.
            if (e instanceof InterruptedIOException) {
                Logger.i("PlayerLauncher", "shutdown ，no handle ");
            } else {
                AcsPlayerService.getInstance().onException(e);
            }
            return false;
        }
    }

    final boolean launchStart(Context context, Bundle bundle) {
        try {
            // Start always sets pkgs from pkgName, so a missing pkgName leaves pkgs null.
            bundle.putString("pkgs", bundle.getString("pkgName"));
            PlayerRequestRouter.getCurrentRequest().putBundle(bundle);
            // When useQueue is absent or true, no start request is sent here and init runs on the
            // stored bundle directly. Only when useQueue is false is the context bound and start
            // called first.
            if (!bundle.getBoolean("useQueue", true)) {
                PlayerRequestRouter.putRequestBundle(context);
                PlayerRequestRouter.getCurrentRequest().start(context);
            }
            long currentTimeMillis = System.currentTimeMillis();
            Logger.i("PlayerLauncher", " startConnect  begin = " + currentTimeMillis);
            boolean connected = AcsPlayerService.getInstance().initAndLaunch(PlayerRequestRouter.getCurrentRequest().getBundle());
            long currentTimeMillis2 = System.currentTimeMillis();
            Logger.i("PlayerLauncher", String.format("endConnect is %s ,  retry count %s ，cost is %s ", new Object[]{Long.valueOf(currentTimeMillis2), Integer.valueOf(RetryHelper.getInstance().getRetryCount()), Long.valueOf(currentTimeMillis2 - currentTimeMillis)}));
            return connected;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof InterruptedIOException) {
                Logger.i("PlayerLauncher", "shutdown ，no handle ");
            } else {
                AcsPlayerService.getInstance().onException(e);
            }
            return false;
        }
    }

    public void addRoomSession(Bundle bundle) {
        // Copies roomSession from the session bundle, or an empty string when it is absent, into
        // the caller's bundle before the asynchronous black-list install request.
        bundle.putString("roomSession", PlayerRequestRouter.getCurrentRequest().getBundle().getString("roomSession", ""));
        Utils.runAsyncInstallBlackListRequest(bundle);
    }

    /**
     * After this, the pool rejects new tasks until getInstance replaces it, so callers must go
     * through getInstance again before the next launchAsync.
     */
    public void clear() {
        Logger.i("PlayerLauncher", " =====cancel==== " + AcsPlayerService.getInstance().getPlayState());
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        if (this.task != null) {
            this.task.cancel(true);
        }
    }

    public void downloadDefaultI18n() {
        BackgroundExecutor.getInstance().execute(new DownloadDefaultI18nTask(this));
    }

    public void downloadBackup(Bundle bundle) {
        BackgroundExecutor.getInstance().execute(new DownloadBackupTask(this, bundle));
    }

    public void downloadI18n(String language) {
        BackgroundExecutor.getInstance().execute(new DownloadI18Task(this, language));
    }

    /**
     * Double-checked locking on the volatile instance. The pool check after it runs on every call,
     * outside the lock.
     */
    public static PlayerLauncher getInstance() {
        if (instance == null) {
            synchronized (PlayerLauncher.class) {
                if (instance == null) {
                    instance = new PlayerLauncher();
                }
            }
        }
        if (executor == null || executor.isTerminated() || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
        return instance;
    }

    public Bundle getBundle2() {
        return PlayerRequestRouter.getCurrentRequest().getBundle();
    }

    public IRequest getRequest() {
        return PlayerRequestRouter.getCurrentRequest();
    }

    public boolean hasValidBundle() {
        return Utils.isCustomize(PlayerRequestRouter.getCurrentRequest().getBundle());
    }

    public boolean launchAsync(Bundle bundle) {
        // Returns true as soon as the task is queued, so the launch outcome is never reported
        // here. Each call replaces the task that clear will interrupt.
        this.task = executor.submit(new LaunchTask(this, bundle));
        return true;
    }

    public void recordNewCodec() {
        BackgroundExecutor.getInstance().execute(new RecordCodecTask(this));
    }

    /**
     * Builds a new bundle from the session's credentials and ids. pkg falls back to qcom.android
     * when pkgName is empty or equals android (for example "android" gives "qcom.android"), and
     * userPhoneId falls back to userId.
     */
    public void setAfkTime(int hangUpTime, int mode, IRequestListener listener) {
        Bundle bundle = new Bundle();
        Bundle sessionBundle = PlayerRequestRouter.getCurrentRequest().getBundle();
        bundle.putString("accessToken", sessionBundle.getString("accessToken"));
        bundle.putString("secretKey", sessionBundle.getString("secretKey"));
        String pkgName = sessionBundle.getString("pkgName");
        if (TextUtils.isEmpty(pkgName) || "android".equals(pkgName)) {
            pkgName = "qcom.android";
        }
        bundle.putString("pkg", pkgName);
        String userPhoneId = sessionBundle.getString("userPhoneId");
        if (TextUtils.isEmpty(userPhoneId)) {
            userPhoneId = sessionBundle.getString("userId");
        }
        bundle.putString("userPhoneId", userPhoneId);
        bundle.putString("userId", sessionBundle.getString("userId"));
        bundle.putString("hangUpTime", String.valueOf(hangUpTime));
        // The tracer records the requested time before the request is sent; TraceRequestListener
        // later records whether it succeeded.
        AcsTracer.getInstance().setHangUpTime(hangUpTime);
        HttpRequester.setAFKTime(bundle, new TraceRequestListener(this, listener));
    }

    public void uploadBehaviorInfo(JSONObject behaviorInfo) {
        BackgroundExecutor.getInstance().execute(new UploadBehaviorTask(this, behaviorInfo));
    }

    public void uploadProfileTrace(JSONObject profile) {
        BackgroundExecutor.getInstance().execute(new UploadProfileTraceTask(this, profile));
    }

    public void uploadStatusTrace(String type, JSONObject data) {
        BackgroundExecutor.getInstance().execute(new UploadStatusTraceTask(this, type, data));
    }

    public void uploadTrace(JSONObject trace) {
        BackgroundExecutor.getInstance().execute(new UploadTraceTask(this, trace));
    }
}
