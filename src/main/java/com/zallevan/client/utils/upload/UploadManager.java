/*
 * Tracks APK uploads to a cloud phone and persists those still pending so they survive a restart.
 * uploadApk and reloadPendingUploads both go through enqueueUpload, which validates, drops
 * duplicate packages, records a JSON entry, saves it and posts to the worker handler.
 * WorkerMessageCallback then calls queueUpload, which starts the transfer and stores an UploadTask
 * under the transfer key. connectChannel must run first to create the worker thread, UI handler
 * and WebSocket. Errors and progress reach listeners on the main thread via UiHandler, while
 * finishTask, cancelPending and release undo the state.
 */
package com.zallevan.client.utils.upload;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.trace.ServiceAlertTracer;
import com.zallevan.client.utils.Utils;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.adapter.JniNative;
import com.cylara.utils.AppContext;
import com.cylara.utils.BackgroundExecutor;
import com.cylara.utils.CryptoUtils;
import com.cylara.utils.Logger;
import com.cylara.utils.RandomStrings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import ixdevia.sq.sq.launch.PlayerLauncher;
import ixdevia.player.message.MessageDispatcher;
import sdk.player.channel.wss.WssConnection;
import ixdevia.ixdevia.ixdevia.TransferManager;

public class UploadManager {

    /**
     * Sends an install_failed event to the cloud app; the msg argument travels under the "message"
     * key, and JSON errors are only printed.
     */
    public static void reportInstallFailed(String pkgName,String msg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("funcName", "install_failed");
            jsonObject.putOpt("pkgName", pkgName);
            jsonObject.putOpt("message", msg);
            MessageDispatcher.sendToCloudApp(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In-memory record of one started transfer, stored in uploadTasks under the key from
     * TransferManager.startUpload; finishTask copies its fields back into JSON to find the
     * matching pending entry.
     */
    static class UploadTask {
        String userPhoneId;
        String pkgName;
        long session;

        String filePath;
        IRequestListener listener;

        public UploadTask(String userPhoneId, String pkgName, long session, String filePath, IRequestListener listener) {
            this.userPhoneId = userPhoneId;
            this.pkgName = pkgName;
            this.session = session;
            this.filePath = filePath;
            this.listener = listener;
        }
    }


    /**
     * Passed unchanged to startUpload for each transfer; being public and static, a change affects
     * every upload started afterwards.
     */
    public static int uploadTimeout = 100000;
    private static final OkHttpClient httpClient
            = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .build();

    static Handler workerHandler;
    static HandlerThread workerThread;
    static Handler uiHandler;
    /**
     * Each entry is the JSON string of one upload with userPhoneId, pkgName, session and filePath;
     * entries are matched by exact string or by pkgName, and enqueueUpload admits at most one per
     * pkgName. getPendingUploads returns this live set, not a copy.
     */
    static Set<String> pendingUploads = new HashSet<>();

    public static Set<String> getPendingUploads() {
        return pendingUploads;
    }

    /**
     * Call after connectChannel: restored entries are posted only if workerHandler exists, and
     * their listener is null, so errors for them reach no caller.
     */
    public static void reloadPendingUploads() {
        Context context = AppContext.getContext();
        String spName = getPrefsName();
        if (TextUtils.isEmpty(spName)) {
            Logger.debug("OBSUploader", " ===== spName is null ==== ");
            return;
        }
        Set<String> jsonList = context.getSharedPreferences(spName, Context.MODE_PRIVATE).getStringSet("reload_list_key", null);
        if (jsonList == null || jsonList.isEmpty()) {
            Logger.debug("OBSUploader", " no reload list");
            return;
        }
        Logger.debug("OBSUploader", " reload list == "+jsonList.toString());
        for (String str : jsonList) {
            try {
                Logger.debug("OBSUploader", " start reload " + str);
                JSONObject jsonObject = new JSONObject(str);
                String userPhoneId = jsonObject.optString("userPhoneId");
                String pkgName = jsonObject.optString("pkgName");
                long session = jsonObject.optLong("session");
                String filePath = jsonObject.optString("filePath");
                // The stored session is kept, and a missing one reads as 0 rather than -1, so no
                // new timestamp is made. Because enqueueUpload skips packages already in
                // pendingUploads, only entries not yet in memory are queued again.
                enqueueUpload(userPhoneId, pkgName, session, filePath, null, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops queued messages on both handlers, stops the worker, closes every session socket and
     * clears every transfer. Only the in-memory pendingUploads is emptied; the SharedPreferences
     * copy remains for a later reloadPendingUploads.
     */
    public static void release() {
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler = null;
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        if (workerThread != null) {
            try {
                // quit ends the looper without running messages still queued, and interrupt wakes
                // the thread if it is blocked.
                workerThread.quit();
                workerThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Copies of the keys: a closing channel removes itself from both maps on its own thread.
        for (String userPhoneId : new ArrayList<>(sessionChannels.keySet())) {
            WssConnection wssConnection = sessionChannels.get(userPhoneId);
            if (wssConnection != null) {
                wssConnection.close(200L);
            }
        }
        for (String userPhoneId : new ArrayList<>(uploadChannels.keySet())) {
            TransferManager transfer = uploadChannels.get(userPhoneId);
            if (transfer != null) {
                transfer.clearAll();
            }
        }
        pendingUploads.clear();
    }

    /**
     * Scopes the stored list to the box id, e.g. box id box-7 gives reload_list_box-7, so
     * entries saved under another box id are not reloaded. Returns null for an empty box id,
     * which turns both load and save into no-ops.
     */
    private static String getPrefsName() {
        String boxId = Utils.getBoxId();
        if (TextUtils.isEmpty(boxId)) {
            return null;
        }
        return String.format("reload_list_%s", boxId);
    }

    /**
     * Replaces the whole stored set with the in-memory one; commit writes synchronously, so
     * storage is current when this returns.
     */
    static void savePendingUploads() {
        Context context = AppContext.getContext();
        String spName = getPrefsName();
        if (TextUtils.isEmpty(spName)) {
            Logger.debug("OBSUploader", " ===== spName is null ==== ");
            return;
        }
        // store a copy so later changes to pendingUploads are seen as changes and written out
        context.getSharedPreferences(spName, Context.MODE_PRIVATE)
                .edit()
                .putStringSet("reload_list_key", new HashSet<>(pendingUploads))
                .commit();
    }

    /**
     * Failure path for one package: reports install_failed, tells the task's listener, then
     * removes the pending entry and the UploadTask and saves. With a task, obj must be non-null
     * because the task fields are written into it; without one, the pending entry is found by
     * pkgName.
     */
    static void finishTask(String msg, String pkgName, JSONObject obj, UploadTask task) {
        reportInstallFailed(pkgName, msg);
        if (task != null) {
            notifyError(msg, task.listener);
        }
        try {
            if (task == null) {
                for (String json : pendingUploads) {
                    JSONObject jsonObject = new JSONObject(json);
                    if (pkgName.equals(jsonObject.optString("pkgName"))) {
                        obj = jsonObject;
                        break;
                    }
                }
            } else {
                // Keys go in the same order as in enqueueUpload, and org.json keeps insertion
                // order, so obj.toString() equals the stored string when the values match.
                obj.putOpt("userPhoneId", task.userPhoneId);
                obj.putOpt("pkgName", task.pkgName);
                obj.putOpt("session", task.session);
                obj.putOpt("filePath", task.filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        pendingUploads.remove(obj.toString());
        removeTaskByPkg(pkgName);
        savePendingUploads();
    }


    /**
     * One WebSocket per userPhoneId, created by connectChannel and closed by release; synchronized,
     * as a closing channel removes itself on its own thread.
     */
    static Map<String, WssConnection> sessionChannels = Collections.synchronizedMap(new ArrayMap<>());

    public static void connectChannel(Bundle data) {
        // Limits the shared OkHttp client to running one request at a time.
        httpClient.dispatcher().setMaxRequests(1);
        // A thread that has quit cannot be restarted, so a fresh one is created after release or
        // if the old one died.
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new WorkerThread("OBSUploader");
            workerThread.start();
        }
        if (uiHandler == null) {
            uiHandler = new UiHandler(Looper.getMainLooper());
        }

        String userPhoneId = data.getString("userPhoneId", "");
        if (TextUtils.isEmpty(userPhoneId)) {
            Logger.debug("OBSUploader", " ==== userPhoneId is null , no handle ==== ");
            return;
        }
        WssConnection wssConnection = sessionChannels.get(userPhoneId);
        // An existing socket is reused only while it is connected; otherwise a new
        // ApkInstallHandler replaces it in the map.
        if (null == wssConnection || !sessionChannels.get(userPhoneId).isConnected()) {
            wssConnection = new ApkInstallHandler(userPhoneId, userPhoneId, data);
            wssConnection.setCertificate(JniNative.getKeyStore(), "<keystore-password>");

            Map<String, String> connectParams = new HashMap<>();
            // Handshake parameters are a random 10-character token, the current time in ms, and a
            // signature over "t&token&" plus a fixed suffix, so every connect sends fresh values.
            connectParams.put("token", RandomStrings.generate(10));
            connectParams.put("t", System.currentTimeMillis() + "");
            String sign = CryptoUtils.sign(connectParams.get("t") + "&" + connectParams
                    .get("token") + "&<sign-salt>");
            connectParams.put("sign", sign);

            String aport = "";
            // The port depends on the adapter feature: with feature 1 aport is used as given,
            // otherwise it is raised by two, e.g. aport 8000 becomes 8002.
            if (AcsAdapter.getFeature() == 1) {
                aport = String.valueOf(data.getInt("aport"));
            } else {
                aport = String.valueOf(data.getInt("aport") + 2);
            }
            // The bundle must carry address and aport; a missing aport reads as 0.
            String url = String.format("wss://%s:%s/setup/lfts", data.getString("address"), aport);
            wssConnection.connect(url, connectParams);
            sessionChannels.put(userPhoneId, wssConnection);
        }
    }


    /**
     * Reports install_failed, then removes the first pending entry whose pkgName matches and
     * saves; uploadTasks is not touched. An empty pkgName matches nothing, so only the report is
     * sent.
     */
    public static void cancelPending(String pkgName, String msg) {
        reportInstallFailed(pkgName, msg);
        String remove = null;
        if (UploadManager.pendingUploads != null) {
            for (String str : UploadManager.pendingUploads) {
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    if (TextUtils.isEmpty(pkgName)) {
                        continue;
                    }
                    if (pkgName.equals(jsonObject.optString("pkgName"))) {
                        remove = str;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(remove)){
                Logger.debug("OBSUploader", " remove item is " + remove);
                UploadManager.pendingUploads.remove(remove);
                UploadManager.savePendingUploads();
                Logger.debug("OBSUploader", " reload list is " + UploadManager.pendingUploads);
            }
        }
    }

    /**
     * TransferManager per userPhoneId; requestInstall needs an entry for the target phone, and
     * release clears each one.
     */
    static Map<String, TransferManager> uploadChannels = Collections.synchronizedMap(new ArrayMap<>());


    /**
     * Keyed by the transfer key from startUpload, while the helpers below search by pkgName and so
     * scan every entry.
     */
    static Map<String, UploadTask> uploadTasks = new HashMap<>();

    /**
     * Returns the first task for that package in HashMap iteration order, or null.
     */
    static UploadTask findTaskByPkg(String pkgName) {
        for (String key : uploadTasks.keySet()) {
            UploadTask obj = uploadTasks.get(key);
            if (obj != null) {
                if (obj.pkgName.equals(pkgName)) {
                    return obj;
                }
            }
        }
        return null;
    }

    /**
     * Removes at most one task, the last match seen in iteration order.
     */
    static void removeTaskByPkg(String pkgName) {
        String removeKey = null;
        for (String key : uploadTasks.keySet()) {
            UploadTask obj = uploadTasks.get(key);
            if (obj != null) {
                if (obj.pkgName.equals(pkgName)) {
                    removeKey = key;
                }
            }
        }
        if (!TextUtils.isEmpty(removeKey)) {
            uploadTasks.remove(removeKey);
        }
    }

    /**
     * Upload Methods
     */
    public static void uploadApk(final String pkgName, String filePath, IRequestListener callback) {
        Bundle bundle = new Bundle();
        bundle.putAll(PlayerLauncher.getInstance().getBundle2());
        bundle.putString("pkgName", pkgName);
        ServiceAlertTracer.getInstance().reportPlayerBehavior(bundle,"UploadApp begin","");

        // The target phone comes from the current request's bundle, so a request must be active.
        String userPhoneId = PlayerRequestRouter.getCurrentRequest().getBundle().getString("userPhoneId");
        // A session of -1 makes enqueueUpload stamp the current time as the session id.
        enqueueUpload(userPhoneId, pkgName, -1, filePath, callback, 0);
    }

    /**
     * Builds the install request from action, pkgName and the file's MD5, then starts the upload
     * on this phone's TransferManager and records the task under the returned key. Any exception,
     * such as a missing channel or an unreadable file, fails the upload through finishTask, which
     * tells the listener and drops the pending entry; no task is stored.
     */
    private static void requestInstall(String userPhoneId, final String pkgName, long session, String filePath, IRequestListener callback, int retryCount) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("action", "installApk");
            jsonObject.putOpt("pkgName", pkgName);
            jsonObject.putOpt("fileMd5", CryptoUtils.fileMd5(new File(filePath)));
            TransferManager transfer = uploadChannels.get(userPhoneId);
            String key = transfer.startUpload(filePath, jsonObject, uploadTimeout);
            UploadTask task = new UploadTask(userPhoneId, pkgName, session, filePath, callback);
            uploadTasks.put(key, task);
        } catch (Exception e) {
            e.printStackTrace();
            finishTask("上(续)传应用失败,请退出重试或联系客服!", pkgName, new JSONObject(),
                    new UploadTask(userPhoneId, pkgName, session, filePath, callback));
        }
    }

    /**
     * Posts the error text to the main-thread handler, where UiHandler calls onError. Before
     * connectChannel or after release it only logs, and a null listener is ignored by UiHandler.
     */
    static void notifyError(String msg, IRequestListener listener) {
        if (uiHandler == null) {
            Logger.debug("OBSUploader", " UI_CALLBACK_HANDLER is null");

            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("data", msg);
        Message message = uiHandler.obtainMessage(65297, listener);
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * Runs ShortcutCreator on the shared background executor, separately from the transfer itself.
     */
    private static void submitTask(String userPhoneId, String pkgName, long session) {
        ShortcutCreator shortcutCreator = new ShortcutCreator(pkgName, session, userPhoneId);
        BackgroundExecutor.getInstance().submit(shortcutCreator);
    }

    /**
     * Checks run in order: the package must be installed here, the file must exist, and the
     * package must not be blocked. Each failure reports to the listener and returns before
     * anything is queued.
     */
    private static void enqueueUpload(String userPhoneId, String pkgName, long session, String
            filePath, IRequestListener listener, int retryCount) {
        Context context = AppContext.getContext();

        if (!Utils.isPackageInstalled(context, pkgName)) {
            String msg = String.format(" package %s  not install ", pkgName);
            notifyError(msg, listener);
            return;
        }
        if (!new File(filePath).exists()) {
            String msg = String.format(" file %s  not found ", filePath);
            notifyError(msg, listener);
            return;
        }
        if (Utils.isPackageBlocked(pkgName)) {
            String msg = String.format(" 应用包名%s在黑名单内，停止上传 ", pkgName);
            notifyError(msg, listener);
            return;
        }
        if (-1 == session) {
            session = System.currentTimeMillis();
        }
        // Only one pending upload per package: a repeat call for the same pkgName returns
        // silently, and its listener hears nothing.
        boolean hasInQueue = false;
        for (String str : UploadManager.pendingUploads) {
            try {
                JSONObject jsonObject = new JSONObject(str);
                String dbName = jsonObject.optString("pkgName");
                if (pkgName.equals(dbName)) {
                    hasInQueue = true;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (hasInQueue) {
            Logger.debug("OBSUploader", " pkg has cache queue , no handle " + pkgName);
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("userPhoneId", userPhoneId);
            jsonObject.putOpt("pkgName", pkgName);
            jsonObject.putOpt("session", session);
            jsonObject.putOpt("filePath", filePath);
            // Saved before the worker is asked to start, so if the process dies now the entry is
            // still there for reloadPendingUploads.
            pendingUploads.add(jsonObject.toString());
            Logger.debug("OBSUploader", " ======UPLOAD====== " + pendingUploads.toString());
            UploadManager.savePendingUploads();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The worker turns this bundle back into a queueUpload call; without a handler nothing is
        // posted, though the entry stays pending and saved.
        if (workerHandler != null) {
            Message message = workerHandler.obtainMessage();
            message.obj = listener;
            Bundle bundle = new Bundle();
            bundle.putString("userPhoneId", userPhoneId);
            bundle.putString("pkgName", pkgName);
            bundle.putString("filePath", filePath);
            bundle.putLong("session", session);
            message.setData(bundle);
            message.sendToTarget();
        }

        // Runs whether or not a worker message was posted.
        submitTask(userPhoneId, pkgName, session);
    }

    /**
     * Called by WorkerMessageCallback on the worker handler's thread; every attempt starts with
     * retry count 0.
     */
    static void queueUpload(String userPhoneId, final String pkgName, long
            session, String filePath, IRequestListener callback) {
        UploadManager.requestInstall(userPhoneId, pkgName, session, filePath, callback, 0);
    }

    /**
     * Reports progress twice: as an update_progress event to the cloud app, and as onProgress on
     * the listener through UiHandler, the latter skipped when uiHandler is null.
     */
    static void notifyProgress(float progress, String pkgName, long session, IRequestListener listener) {
        Logger.debug("OBSUploader", " onProgress = " + progress);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("funcName", "update_progress");
            jsonObject.putOpt("pkgName", pkgName);
            jsonObject.putOpt("progress", progress);
            jsonObject.putOpt("session", session);
            MessageDispatcher.sendToCloudApp(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (uiHandler == null) {
            Logger.debug("OBSUploader", " UI_CALLBACK_HANDLER is null");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putFloat("data", progress);
        Message message = uiHandler.obtainMessage(65314, listener);
        message.setData(bundle);
        message.sendToTarget();
    }

}
