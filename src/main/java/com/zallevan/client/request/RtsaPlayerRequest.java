/*
 * Specializes the base request for the RTSA player: each endpoint override hands the base-class
 * overload an RTSA-specific API path from string resources, so the request logic itself stays in
 * IRequestV2. Stream setup adds RTSA handling on top of the base parsing. It finds the
 * rtsaSignature object, shifts aport, copies the signature fields into the bundle and reports them
 * to AcsTracer, then caches the finished bundle in PlayerLicenseCache keyed by userPhoneId.
 * Checked exceptions from JSON access are rethrown unchecked.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.trace.AcsTracer;
import com.cylara.utils.AppContext;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;

import org.json.JSONObject;

import ixdevia.license.cache.PlayerLicenseCache;

class RtsaPlayerRequest extends IRequestV2 {
    @Override
    protected void assembleStreamBundle(Bundle bundle, JSONObject json) {
        // The base parsing runs first, so its values are already in the bundle when aport is
        // adjusted and the RTSA fields are added.
        try {
            super.assembleStreamBundle(bundle, json);
            JSONObject source = json;
            // The signature is read from the nested data object when code is 1, otherwise from the
            // top level; a missing code key throws a JSONException, which reaches the caller
            // unchecked.
            if (json.getInt("code") == 1) {
                source = json.getJSONObject("data");
            }
            JSONObject rtsaSignature = source.optJSONObject("rtsaSignature");
            // Adds 2 to whatever aport the base parsing stored, e.g. 5000 becomes 5002; if none
            // was stored, getInt yields 0 and aport becomes 2. Running this twice on one bundle
            // adds 4.
            bundle.putInt("aport", bundle.getInt("aport") + 2);
            putRtsaFields(bundle, rtsaSignature);
            // Caching happens after the RTSA fields are written, so the cached bundle carries
            // them; an empty or missing userPhoneId skips caching without error.
            String string = bundle.getString("userPhoneId", "");
            if (TextUtils.isEmpty(string)) {
                return;
            }
            PlayerLicenseCache.getInstance().pushLicense(string, bundle);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void autoStream(Context context) {
        // The inherited autoStreamStartTime is recorded before the start request is sent.
        autoStreamStartTime = System.currentTimeMillis();
        Logger.log("RtsaPlayerRequest", "autoStream start  = " + autoStreamStartTime);
        autoStream(context, context.getString(R.string.api_rtsa_start), 0);
    }

    @Override
    public boolean batchStorage(Context context, String url, Bundle bundle) {
        return batchStorage(context, url, context.getString(R.string.api_rtsa_batchStorage), bundle);
    }

    @Override
    public boolean checkSupportDecOptimization(Context context) {
        return checkSupportDecOptimization(context, context.getString(R.string.api_rtsa_device_check_support_dec_optimization));
    }

    @Override
    protected boolean downloadProfile(Context context, String codec) {
        return downloadProfile(context, codec, context.getString(R.string.api_rtsa_get_profile));
    }

    @Override
    protected void getAsyncAutoStreamResult(Context context, Bundle bundle, String instanceid, int count) {
        getAsyncAutoStreamResult(context, bundle, instanceid, context.getString(R.string.api_rtsa_device_get_asyn_autostream), count);
    }

    @Override
    public boolean getBackupSate(Context context, String url, Bundle bundle) {
        return getBackupSate(context, url, bundle, context.getString(R.string.api_rtsa_state_query), 0);
    }

    @Override
    public String getDownloadUrl(Context context, Bundle bundle) {
        return getDownloadUrl(context, context.getString(R.string.api_rtsa_download_backup_files), bundle);
    }

    @Override
    public String getObsTmpUrl(Context context, String path) {
        return super.getObsTmpUrl(context, context.getString(R.string.api_rtsa_get_osb_tmp_url), path, 0);
    }

    @Override
    public String getProfileLastCodec(Context context, String url) {
        return getProfileLastCodec(context, url, context.getString(R.string.api_rtsa_last_profile_codec));
    }

    @Override
    public String installApk(Context context, String filepath) {
        return super.installApk(context, context.getString(R.string.api_rtsa_install_apk), filepath);
    }

    @Override
    public void join(Context context) {
        join(context, context.getString(R.string.api_rtsa_join));
    }

    @Override
    public String notifyScreenshot(Context context, Bundle bundle) {
        return notifyScreenshot(context, bundle, context.getString(R.string.api_rtsa_screenshot));
    }

    @Override
    protected boolean openStreaming(Context context, String url, String bitrate) {
        return openStreaming(context, url, bitrate, context.getString(R.string.api_rtsa_open_streaming), 0);
    }

    @Override
    public boolean recordNewCodec(Context context) {
        return recordNewCodec(context, context.getString(R.string.api_rtsa_record_codec));
    }

    @Override
    public String setAFKTime(Context context, Bundle bundle) {
        return setAFKTime(context, bundle, context.getString(R.string.api_rtsa_device_set_afk_time));
    }

    @Override
    public void recycle() {
    }

    /**
     * Only a null signature aborts with AcsPlayerException 5021000; missing keys do not, since
     * optString yields an empty string and optLong yields 0. The JSON key rtsaAppid is stored as
     * rtsaAppId and rtsaCTime as ctime.
     */
    protected void putRtsaFields(Bundle bundle, JSONObject rtsaSignResult) {
        try {
            if (rtsaSignResult == null) {
                throw new AcsPlayerException(5021000, AppContext.getContext().getResources().getString(R.string.invalid_params));
            }
            bundle.putString("rtsaAppId", rtsaSignResult.optString("rtsaAppid"));
            bundle.putString("rtsaRoomId", rtsaSignResult.optString("rtsaRoomId"));
            bundle.putString("rtsaUserId", rtsaSignResult.optString("rtsaUserId"));
            bundle.putLong("ctime", rtsaSignResult.optLong("rtsaCTime"));
            bundle.putString("rtsaToken", rtsaSignResult.optString("rtsaToken"));
            AcsTracer.getInstance().setRtsaInfo(bundle);
            // Only the keys are logged so the RTSA token stays out of the log.
            Logger.log("RtsaPlayerRequest", "bundle keys are " + bundle.keySet());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler
        // treats the path as ending; the method itself never returns normally.
        throw (T) thrown;
    }
}
