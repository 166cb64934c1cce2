/*
 * The cloud platform's HTTP API, synchronous: every call posts its parameters as a JSON object to
 * base address + API path (string resources) and reads the reply {"code","message","data"}, where
 * code 1 means success. Callers run it off the main thread (HttpRequestTask, the launcher, the
 * queue thread, background tasks). A failed reply or transport error is thrown unchecked as the
 * AcsPlayerException or IOException it is, so that HttpRequestTask, QueueManager and the launcher
 * see it; an AcsPlayerException from a reply carries that reply as origin data.
 *
 * Stream calls (start, autoStream, join, openSharedDevice) write the device the platform gives
 * into the request bundle (assembleStreamBundle). Queue calls drive QueueManager with the position,
 * token and turn the platform reports. The methods HttpRequester names are looked up by reflection
 * and must stay public with (Context, Bundle) parameters and a String result. The two-argument
 * forms that RtsaPlayerRequest overrides pass the ACS paths to the forms that take a path.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.cylara.acsdk.core.AcsConfig;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.player.CallbackDispatcher;
import com.zallevan.client.queue.QueueManager;
import com.zallevan.client.trace.AcsTracer;
import com.zallevan.client.trace.StatusTracer;
import com.zallevan.client.utils.SpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Wraps each platform call in the same pipeline: params copies the request bundle into JSON, with
 * adds call-specific keys, request posts it and parses the reply, and call additionally throws on
 * any code other than 1. The instance's live bundle, from getBundle, is both the default source of
 * parameters and the place where allocations, renewed tokens and codec choices are written back.
 * Queue answers are handed to the QueueManager singleton, and device addresses go to SpUtils.
 * Waiting for an allocation, a backup or a temporary URL is done by recursive calls separated by
 * one-second sleeps, so those methods block their thread for up to about half a minute.
 */
public abstract class IRequestV2 extends IRequest {
    private static final String TAG = "IRequestV2";
    /**
     * Applied separately to connecting and to each read, so one request can wait longer than 15
     * seconds in total before failing.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Polls of a pending allocation or backup, one a second.
     */
    private static final int POLL_LIMIT = 30;
    /**
     * Only the one-argument autoStream sets this. When the three-argument form is called directly,
     * its logged cost is measured from the last one-argument call, or from 0 if there was none.
     */
    protected long autoStreamStartTime;

    public abstract void recycle();

    // ------------------------------------------------------------------ stream and queue

    /**
     * Without the queue this allocates the device at once (autoStream). With it, a saved queue
     * token is checked by QueueManager, else the queue is joined and its answer drives QueueManager.
     */
    public void start(Context context) {
        Bundle bundle = getBundle();
        // The key defaults to true, so a bundle without it goes through the queue; only an
        // explicit false allocates at once.
        if (!bundle.getBoolean("useQueue", true)) {
            autoStream(context);
            return;
        }
        // A token already in the bundle means an earlier join succeeded, so no new join request is
        // sent.
        if (!TextUtils.isEmpty(bundle.getString("queueToken"))) {
            QueueManager.getInstance().checkQueueToken(bundle);
            return;
        }
        // The join is recorded before the request, so it is traced even when call throws on a
        // failed reply.
        AcsTracer.getInstance().recordJoinQueue();
        JSONObject reply = call(context, context.getString(R.string.api_queue_join), params(bundle));
        applyQueueState(bundle, reply.optJSONObject("data"));
        // This runs after applyQueueState, so the tracer sees the token that applyQueueState has
        // just written into the bundle.
        AcsTracer.getInstance().setQueueToken(bundle);
    }

    /**
     * Works on the bundle it is given, not necessarily the live one. Each answer goes back through
     * applyQueueState, which on no turn schedules the next poll, so polling goes on until a turn
     * arrives or a call throws.
     */
    public void getQueue(Context context, Bundle bundle) {
        JSONObject reply = call(context, context.getString(R.string.api_queue_get), params(bundle));
        applyQueueState(bundle, reply.optJSONObject("data"));
    }

    public boolean checkQueueToken(Context context, String queueToken) {
        // request is used rather than call, so a failure code gives false instead of throwing;
        // only the token is sent, with none of the bundle's entries. Example:
        // {"code":1,"data":{"valid":true}} gives true, and {"code":0} gives false.
        JSONObject reply = request(context, context.getString(R.string.api_queue_check_token), with(new JSONObject(), "queueToken", queueToken));
        JSONObject data = reply.optJSONObject("data");
        return reply.optInt("code") == 1 && data != null && data.optBoolean("valid");
    }

    public void refuseQueue(Context context, Bundle bundle) {
        call(context, context.getString(R.string.api_queue_refuse), params(bundle));
        // Reached only when the refusal succeeded, because call throws first on a failure code.
        AcsTracer.getInstance().recordRefusedTurn();
    }

    public void quitQueue(Context context, Bundle bundle) {
        // A failure code or transport error is thrown, and QueueQuitTask catches and logs it.
        call(context, context.getString(R.string.api_queue_quit), params(bundle));
    }

    /**
     * A turn hands the bundle to QueueManager.sendQueueTurn; otherwise the position is stored and
     * the next poll scheduled.
     */
    private void applyQueueState(Bundle bundle, JSONObject data) {
        QueueManager queue = QueueManager.getInstance();
        // optString gives "" for a missing key, so a reply without a token leaves the bundle's and
        // QueueManager's earlier token in place.
        String token = data.optString("queueToken");
        if (!TextUtils.isEmpty(token)) {
            bundle.putString("queueToken", token);
            queue.setQueueToken(token);
        }
        // A missing "turn" counts as false, so such a reply is treated as still waiting.
        if (data.optBoolean("turn")) {
            // Written before the hand-off because sendQueueTurn receives this same bundle.
            bundle.putString("optimalType", data.optString("optimalType"));
            queue.sendQueueTurn(bundle, false);
        } else {
            // A missing index is stored as 0.
            queue.setQueueIndex(data.optInt("index"));
            queue.poll();
        }
    }

    public void autoStream(Context context) {
        autoStreamStartTime = System.currentTimeMillis();
        // count starts at 0, so the allocation may be polled for the full POLL_LIMIT.
        autoStream(context, context.getString(R.string.api_start), 0);
    }

    /**
     * With asynchronous requests (CloudAppClient.useAsyncRequest) the platform may answer with an
     * instance id only; the device is then polled for.
     */
    public void autoStream(Context context, String api, int count) {
        Bundle bundle = getBundle();
        try {
            // The "async" flag goes into a fresh parameter object, so the bundle itself never
            // gains that key.
            JSONObject reply = call(context, api, with(params(bundle), "async", CallbackDispatcher.FeatureFlags.useAsyncRequest));
            JSONObject data = reply.optJSONObject("data");
            // Only a reply with no address but an instance id is polled for. Any other reply,
            // including one without data, goes straight to assembleStreamBundle.
            if (data != null && TextUtils.isEmpty(data.optString("address")) && !TextUtils.isEmpty(data.optString("instanceId"))) {
                getAsyncAutoStreamResult(context, bundle, data.optString("instanceId"), count);
            } else {
                assembleStreamBundle(bundle, reply);
            }
            // Logged after polling has finished, so the cost includes every poll and its
            // one-second pauses.
            Logger.log(TAG, "autoStream cost " + (System.currentTimeMillis() - autoStreamStartTime) + "ms");
            // count is the value this call received, not the number of polls
            // getAsyncAutoStreamResult made.
            StatusTracer.getInstance().reportAutoStream("", "", true, count);
        } catch (Throwable t) {
            // Failures are reported with the AcsPlayerException's own code, or "-1" for any other
            // throwable such as an IOException.
            String code = t instanceof AcsPlayerException ? String.valueOf(((AcsPlayerException) t).getCode()) : "-1";
            StatusTracer.getInstance().reportAutoStream(code, t.getMessage(), false, count);
            // The original throwable is rethrown unchanged, so callers still see its type and
            // origin data.
            throw sneakyThrow(t);
        }
    }

    protected void getAsyncAutoStreamResult(Context context, Bundle bundle, String instanceid, int count) {
        getAsyncAutoStreamResult(context, bundle, instanceid, context.getString(R.string.api_device_get_asyn_autostream), count);
    }

    protected void getAsyncAutoStreamResult(Context context, Bundle bundle, String instanceid, String api, int count) {
        // Every poll sends the instance id together with the bundle's entries.
        JSONObject reply = call(context, api, with(params(bundle), "instanceId", instanceid));
        JSONObject data = reply.optJSONObject("data");
        // The first poll whose data carries a non-empty address ends the wait.
        if (data != null && !TextUtils.isEmpty(data.optString("address"))) {
            assembleStreamBundle(bundle, reply);
            return;
        }
        // The limit is checked before pausing. Starting from 0, polls with counts 0 to 30 make 31
        // requests with 30 one-second pauses, and then fail with 5021000. A larger starting count
        // leaves fewer polls.
        if (count >= POLL_LIMIT) {
            // The last reply travels as origin data, so a handler can see what the platform last
            // said.
            throw sneakyThrow(new AcsPlayerException(5021000, "no device for instance " + instanceid, reply.toString()));
        }
        pause(1000);
        getAsyncAutoStreamResult(context, bundle, instanceid, count + 1);
    }

    public void join(Context context) {
        join(context, context.getString(R.string.api_join));
    }

    public void join(Context context, String api) {
        // The live bundle both supplies the parameters and receives the device.
        assembleStreamBundle(getBundle(), call(context, api, params(getBundle())));
    }

    public void openSharedDevice(Context context, Bundle bundle) {
        // The device is written into the given bundle, not into the live one.
        assembleStreamBundle(bundle, call(context, context.getString(R.string.api_share_open), params(bundle)));
    }

    protected boolean openStreaming(Context context, String url, String bitrate) {
        return openStreaming(context, url, bitrate, context.getString(R.string.api_open_streaming), 0);
    }

    protected boolean openStreaming(Context context, String url, String bitrate, String api, int count) {
        // request is used, so a failure code yields false and is still reported below; only a
        // transport error throws.
        JSONObject reply = request(context, api, with(params(getBundle()), "url", url, "bitrate", bitrate));
        boolean result = reply.optInt("code") == 1;
        // optString gives "" when the reply has no code or message.
        StatusTracer.getInstance().reportOpenStream(reply.optString("code"), reply.optString("message"), result, count);
        return result;
    }

    /**
     * Copies the device from the reply (its data when code is 1) into the bundle: address, aport,
     * userPhoneId, boxid, roomSession, optimalType and the time limits. Keys the reply lacks keep the
     * bundle's value.
     */
    protected void assembleStreamBundle(Bundle bundle, JSONObject targetJson) {
        JSONObject data = targetJson;
        // Only a successful reply is unwrapped. Any other reply, or a bare device object, is read
        // at its top level.
        if (targetJson.optInt("code") == 1 && targetJson.optJSONObject("data") != null) {
            data = targetJson.optJSONObject("data");
        }
        // optString turns a numeric value into its text, so these keys also accept numbers.
        for (String key : new String[]{"address", "userPhoneId", "boxid", "roomSession", "optimalType"}) {
            if (data.has(key)) {
                bundle.putString(key, data.optString(key));
            }
        }
        // optInt parses numeric strings; a value that cannot be read as a number is stored as 0.
        for (String key : new String[]{"aport", "maxTrialTime", "idleTime"}) {
            if (data.has(key)) {
                bundle.putInt(key, data.optInt(key));
            }
        }
        // Id, address and port are read from the bundle after the merge, so values from earlier
        // replies fill any gaps, and a port never set reads as 0. The box id comes only from this
        // reply, and is "" when absent.
        SpUtils.addUserPhoneInfo(bundle.getString("userPhoneId"), bundle.getString("address"), bundle.getInt("aport"), data.optString("boxid"));
    }

    // ------------------------------------------------------------------ room rights and session

    public boolean grantCtrl(Context context, String token, String permissions) {
        // Bundle entries are sent too. The named keys are put last, so they replace bundle entries
        // with the same names.
        return succeeded(context, R.string.api_room_grant_ctrl, "token", token, "permissions", permissions);
    }

    public boolean acquireCtrl(Context context, String auditToken, String permissions, String rightOwner) {
        return succeeded(context, R.string.api_room_acquire_ctrl, "auditToken", auditToken, "permissions", permissions, "rightOwner", rightOwner);
    }

    public boolean auditCtrl(Context context, String applyToken, String permissions, int auditStatus, String rightOwner) {
        // auditStatus is passed as an int, so it is sent as a JSON number.
        return succeeded(context, R.string.api_room_audit_ctrl, "applyToken", applyToken, "permissions", permissions, "auditStatus", auditStatus, "rightOwner", rightOwner);
    }

    public boolean countermandCtrl(Context context, String token, String permissions) {
        return succeeded(context, R.string.api_room_countermand_ctrl, "token", token, "permissions", permissions);
    }

    public boolean kickUser(Context context, String token) {
        return succeeded(context, R.string.api_room_kick_user, "token", token);
    }

    /**
     * Runs on a plain background task, so a failure is logged here and the old token stays.
     */
    public void renewalToken(Context context) {
        try {
            Bundle bundle = getBundle();
            // getJSONObject throws when data is missing, and the catch below turns that into a log
            // line, leaving both tokens as they were.
            JSONObject data = call(context, context.getString(R.string.api_token_renewal), params(bundle)).getJSONObject("data");
            bundle.putString("accessToken", data.optString("accessToken"));
            // The old secret key is kept unless the reply brings a new one; params never sends it.
            if (data.has("secretKey")) {
                bundle.putString("secretKey", data.optString("secretKey"));
            }
        } catch (Exception e) {
            Logger.log(TAG, "renewalToken failed " + e);
        }
    }

    public String reboot(Context context) {
        // request is used, so the reply text comes back even for a failure code; only transport
        // errors throw.
        return request(context, context.getString(R.string.api_device_reboot), params(getBundle())).toString();
    }

    public void getAuthToken(Context context) {
        getAuthToken(context, getBundle());
    }

    /**
     * Trades the original access token (the caller's) for a session token in the given bundle.
     */
    public void getAuthToken(Context context, Bundle bundle) {
        // originalAccessToken is preferred. Without it the current accessToken is sent, which
        // after a first exchange is the session token itself.
        String original = bundle.getString("originalAccessToken", bundle.getString("accessToken"));
        // with replaces the accessToken that params copied from the bundle, so the original token
        // is what is sent.
        JSONObject reply = call(context, context.getString(R.string.api_auth_token), with(params(bundle), "accessToken", original));
        // Only accessToken is overwritten and originalAccessToken is kept. With original "A", each
        // exchange sends "A" again and stores the newest session token.
        bundle.putString("accessToken", reply.optJSONObject("data").optString("accessToken"));
    }

    /**
     * Returns the verdict {"result","type","msg"} as text.
     */
    public String getPlayerLicenseVerify(Context context, Bundle bundle) {
        JSONObject data = call(context, context.getString(R.string.api_license_verify), params(bundle)).optJSONObject("data");
        // An empty string means no verdict was returned.
        return data == null ? "" : data.toString();
    }

    public void downloadDefaultI18Config(Context context) {
        // Uses the device language code; for example "en" is stored under "i18n_en".
        downloadI18Config(context, Locale.getDefault().getLanguage());
    }

    /**
     * Keeps the language's texts in the preferences as "i18n_<language>"; runs on a plain
     * background task, so a failure is logged here.
     */
    public void downloadI18Config(Context context, String language) {
        try {
            // Only the language is sent, with none of the bundle's entries.
            JSONObject reply = call(context, context.getString(R.string.api_i18n_config), with(new JSONObject(), "language", language));
            // optString stores the data value as text, so an object is kept as its JSON string.
            // apply writes the preference in the background.
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString("i18n_" + language, reply.optString("data")).apply();
        } catch (Exception e) {
            Logger.log(TAG, "downloadI18Config failed " + e);
        }
    }

    public boolean recordNewCodec(Context context) {
        return recordNewCodec(context, context.getString(R.string.api_record_codec));
    }

    public boolean recordNewCodec(Context context, String api) {
        // A missing useHEVC reads as false, so "h264" is recorded.
        String codec = getBundle().getBoolean("useHEVC") ? "hevc" : "h264";
        return request(context, api, with(params(getBundle()), "codec", codec)).optInt("code") == 1;
    }

    public String getProfileLastCodec(Context context, String url) {
        return getProfileLastCodec(context, url, context.getString(R.string.api_last_profile_codec));
    }

    public String getProfileLastCodec(Context context, String url, String api) {
        return call(context, api, with(params(getBundle()), "url", url)).optJSONObject("data").optString("codec");
    }

    protected boolean downloadProfile(Context context, String codec) {
        return downloadProfile(context, codec, context.getString(R.string.api_get_profile));
    }

    /**
     * Writes the codec's profile where the engine reads it (profile.json in the config dir).
     */
    protected boolean downloadProfile(Context context, String codec, String api) {
        // Without data nothing is written, and any profile.json saved earlier is left as it was.
        JSONObject data = request(context, api, with(params(getBundle()), "codec", codec, "model", Build.MODEL)).optJSONObject("data");
        if (data == null) {
            return false;
        }
        // FileOutputStream replaces the file's contents rather than appending to them.
        try (OutputStream out = new FileOutputStream(new File(AcsConfig.getConfigDir(), "profile.json"))) {
            out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.log(TAG, "downloadProfile failed " + e);
            return false;
        }
    }

    public boolean checkSupportDecOptimization(Context context) {
        return checkSupportDecOptimization(context, context.getString(R.string.api_device_check_support_dec_optimization));
    }

    public boolean checkSupportDecOptimization(Context context, String api) {
        // Only model and hardware are sent, none of the bundle's entries. Missing data or a
        // missing "support" flag counts as unsupported.
        JSONObject data = request(context, api, with(new JSONObject(), "model", Build.MODEL, "hardware", Build.HARDWARE)).optJSONObject("data");
        return data != null && data.optBoolean("support");
    }

    public String installApk(Context context, String filepath) {
        return installApk(context, context.getString(R.string.api_install_apk), filepath);
    }

    public String installApk(Context context, String api, String filepath) {
        return call(context, api, with(params(getBundle()), "filePath", filepath)).toString();
    }

    // ------------------------------------------------------------------ backups

    public boolean batchStorage(Context context, String url, Bundle bundle) {
        return batchStorage(context, url, context.getString(R.string.api_batchStorage), bundle);
    }

    public boolean batchStorage(Context context, String url, String api, Bundle bundle) {
        // request is used, so a failure code gives false instead of throwing.
        return request(context, api, with(params(bundle), "url", url)).optInt("code") == 1;
    }

    public boolean getBackupSate(Context context, String url, Bundle bundle) {
        return getBackupSate(context, url, bundle, context.getString(R.string.api_state_query), 0);
    }

    /**
     * State 1 is done and 0 still running (polled again); any other state failed.
     */
    public boolean getBackupSate(Context context, String url, Bundle bundle, String api, int count) {
        // A missing state reads as 0 and is treated as still running.
        int state = call(context, api, with(params(bundle), "url", url)).optJSONObject("data").optInt("state");
        // Example: states 0, 0, 1 make three requests with two pauses and return true. A state of
        // 2 returns false at once. From count 0, a state still 0 after the 31st request returns
        // false.
        if (state == 0 && count < POLL_LIMIT) {
            pause(1000);
            return getBackupSate(context, url, bundle, api, count + 1);
        }
        return state == 1;
    }

    public String getDownloadUrl(Context context, Bundle bundle) {
        return getDownloadUrl(context, context.getString(R.string.api_download_backup_files), bundle);
    }

    public String getDownloadUrl(Context context, String api, Bundle bundle) {
        // Gives "" when the reply carries no URL.
        return call(context, api, params(bundle)).optJSONObject("data").optString("url");
    }

    public String getObsTmpUrl(Context context, String path) {
        return getObsTmpUrl(context, context.getString(R.string.api_get_osb_tmp_url), path, 0);
    }

    public String getObsTmpUrl(Context context, String api, String path, int count) {
        // call throws on a failure code, so the retries below only cover successful replies that
        // lack a URL.
        JSONObject data = call(context, api, with(params(getBundle()), "path", path)).optJSONObject("data");
        String url = data == null ? "" : data.optString("url");
        // From count 0 this makes at most 4 requests with 3 pauses, and then returns "" if no URL
        // arrived.
        if (TextUtils.isEmpty(url) && count < 3) {
            pause(1000);
            return getObsTmpUrl(context, api, path, count + 1);
        }
        return url;
    }

    // ------------------------------------------------------------------ traces

    public void uploadTrace(Context context, JSONObject trace) {
        // The trace uploads send the given object as it is, with none of the bundle's entries.
        call(context, context.getString(R.string.api_trace_upload), trace);
    }

    public void uploadTraceBehaviorInfo(Context context, JSONObject behaviorInfo) {
        call(context, context.getString(R.string.api_trace_behavior_upload), behaviorInfo);
    }

    public void uploadProfileTrace(Context context, JSONObject profile) {
        call(context, context.getString(R.string.api_trace_profile_upload), profile);
    }

    /**
     * api is the status-trace path that StatusTracer reads from its string resource.
     */
    public void uploadStatusTrace(Context context, String api, JSONObject data) {
        call(context, api, data);
    }

    // ------------------------------------------------------------------ HttpRequester's calls

    public String queryConfigInfo(Context context, Bundle bundle) {
        // The helper throws on a failure code and otherwise returns the whole reply, not only its
        // data.
        return callText(context, R.string.api_config_query, bundle);
    }

    public String deviceList(Context context, Bundle bundle) {
        return callText(context, R.string.api_device_list, bundle);
    }

    public String deviceRecycle(Context context, Bundle bundle) {
        return callText(context, R.string.api_device_recycle, bundle);
    }

    public String deviceRenewal(Context context, Bundle bundle) {
        return callText(context, R.string.api_device_renewal, bundle);
    }

    public String deviceFreeze(Context context, Bundle bundle) {
        return callText(context, R.string.api_device_freeze, bundle);
    }

    public String deviceDistribute(Context context, Bundle bundle) {
        return callText(context, R.string.api_device_distribute, bundle);
    }

    /**
     * Also remembers the device's address for the screenshot channel (SpUtils).
     */
    public String getUserPhoneIP(Context context, Bundle bundle) {
        // Unlike the other HttpRequester calls, this one also stores the address; the device id
        // comes from the bundle, not from the reply.
        JSONObject reply = call(context, context.getString(R.string.api_user_phone_ip), params(bundle));
        JSONObject data = reply.optJSONObject("data");
        if (data != null) {
            SpUtils.addUserPhoneInfo(bundle.getString("userPhoneId"), data.optString("address"), data.optInt("aport"), data.optString("boxid"));
        }
        // The whole reply is returned, not only its data.
        return reply.toString();
    }

    /**
     * Returns the alert itself ({"id","warnType","title","content"}). With no alert to show it
     * fails with code -1, which CloudAppClient launches on without reporting.
     */
    public String getServiceAlertInfo(Context context, Bundle bundle) {
        JSONObject data = call(context, context.getString(R.string.api_service_alert), params(bundle)).optJSONObject("data");
        // An empty data object counts as no alert, just like a missing one.
        if (data == null || data.length() == 0) {
            throw sneakyThrow(new AcsPlayerException(-1, "no service alert"));
        }
        return data.toString();
    }

    public String getScreenshot(Context context, Bundle bundle) {
        return callText(context, R.string.api_get_screenshot, bundle);
    }

    public String notifyScreenshot(Context context, Bundle bundle) {
        return notifyScreenshot(context, bundle, context.getString(R.string.api_screenshot));
    }

    public String notifyScreenshot(Context context, Bundle bundle, String api) {
        return call(context, api, params(bundle)).toString();
    }

    public String notifyScreenshotWithDeviceId(Context context, Bundle bundle) {
        return callText(context, R.string.api_screenshot_device_id, bundle);
    }

    public String setAFKTime(Context context, Bundle bundle) {
        return setAFKTime(context, bundle, context.getString(R.string.api_device_set_afk_time));
    }

    public String setAFKTime(Context context, Bundle bundle, String api) {
        return call(context, api, params(bundle)).toString();
    }

    public String getAvailableDevices(Context context, Bundle bundle) {
        return callText(context, R.string.api_share_available_devices, bundle);
    }

    public String getDevicesShareList(Context context, Bundle bundle) {
        return callText(context, R.string.api_share_device_sharing_list, bundle);
    }

    public String getShareDevicesReconnect(Context context, Bundle bundle) {
        return callText(context, R.string.api_share_reconnect, bundle);
    }

    public String createShare(Context context, Bundle bundle) {
        return callText(context, R.string.api_share_create, bundle);
    }

    public String getShearedDevices(Context context, Bundle bundle) {
        return callText(context, R.string.api_share_be_shared, bundle);
    }

    public String getSharingDevices(Context context, Bundle bundle) {
        return callText(context, R.string.api_share_sharing_list, bundle);
    }

    public String finishShare(Context context, Bundle bundle) {
        return callText(context, R.string.api_share_finish, bundle);
    }

    public String roomRightGrant(Context context, Bundle bundle) {
        return callText(context, R.string.api_room_right_grant, bundle);
    }

    public String roomRightRefresh(Context context, Bundle bundle) {
        return callText(context, R.string.api_room_right_refresh, bundle);
    }

    public String getInstallBlackList(Context context, Bundle bundle) {
        return callText(context, R.string.api_install_black_list, bundle);
    }

    // ------------------------------------------------------------------ transport

    private String callText(Context context, int api, Bundle bundle) {
        return call(context, context.getString(api), params(bundle)).toString();
    }

    private boolean succeeded(Context context, int api, Object... keysAndValues) {
        // A failure code gives false, but transport errors and unparsable bodies are still thrown.
        return request(context, context.getString(api), with(params(getBundle()), keysAndValues)).optInt("code") == 1;
    }

    /**
     * request, with any code other than 1 thrown as an AcsPlayerException carrying the reply.
     */
    private JSONObject call(Context context, String api, JSONObject params) {
        JSONObject reply = request(context, api, params);
        int code = reply.optInt("code");
        // A reply without a code reads as 0 and is thrown as well.
        if (code != 1) {
            throw sneakyThrow(new AcsPlayerException(code, reply.optString("message"), reply.toString()));
        }
        return reply;
    }

    /**
     * Posts params to the platform and returns its reply as JSON, whatever its code. Project, env
     * and member travel as headers, so the caller's object (often a tracer's) is sent unchanged.
     */
    private JSONObject request(Context context, String api, JSONObject params) {
        HttpURLConnection connection = null;
        try {
            // The path is appended directly, so any separator between base and path must come from
            // the strings themselves.
            connection = (HttpURLConnection) new URL(getBaseUrl(context) + api).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("projectId", getProjectId());
            connection.setRequestProperty("env", getEnv().getValue());
            connection.setRequestProperty("memberId", getMemId());
            // The body is written and the stream closed before getResponseCode, which then waits
            // for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // For status 400 and above the error stream is read, so the platform's JSON error body
            // becomes the reply and call throws with its code.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // With no stream to read the body stays empty, and an IOException is thrown below.
            if (in != null) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            // The body is decoded only after all of it is collected, so a multi-byte character
            // split between buffers still decodes correctly.
            String text = body.toString("UTF-8");
            Logger.log(TAG, api + " http " + status);
            if (TextUtils.isEmpty(text)) {
                throw new IOException("http " + status + " without a body from " + api);
            }
            // A body that is not JSON throws JSONException, which the catch below rethrows
            // unchanged.
            return new JSONObject(text);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, so no connection is left open.
                connection.disconnect();
            }
        }
    }

    /**
     * The bundle's entries as JSON; the secret key stays on the device.
     */
    private static JSONObject params(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Null values and the secret key are skipped, so the platform never receives them.
            if ("secretKey".equals(key) || value == null) {
                continue;
            }
            boolean plain = value instanceof String || value instanceof Number || value instanceof Boolean;
            // Strings, numbers and booleans keep their JSON type, and anything else is sent as its
            // String.valueOf text. For example, an int 1080 goes as the number 1080, while a
            // String[] goes as its array text.
            with(json, key, plain ? value : String.valueOf(value));
        }
        return json;
    }

    private static JSONObject with(JSONObject json, Object... keysAndValues) {
        try {
            // Pairs are read two at a time, so a trailing key without a value is dropped: ("a", 1,
            // "b") puts only "a". Later pairs replace earlier entries with the same key.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                // A key that is not a String fails the cast, and the exception is rethrown below.
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return json;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Thread.sleep clears the thread's interrupt status when it throws, and the rethrown
            // exception ends the polling chain.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them, as RtsaPlayerRequest does.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable propagates unchanged. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(t)"; it never
        // actually returns.
        throw (T) thrown;
    }
}
