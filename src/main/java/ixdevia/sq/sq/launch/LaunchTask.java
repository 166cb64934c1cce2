/*
 * Runs one launch on a pool thread and picks the path from the bundle's method string: join, share
 * or start. Any other value is shown as an invalid-parameters error. Start first tries
 * launchFromCache and reports the cache outcome and the elapsed time to TokenCacheTracer. Only
 * when the cache launch returns false does it do a normal launchStart. The boolean results of the
 * launch methods are not used here.
 */
package ixdevia.sq.sq.launch;

import android.content.Context;
import android.os.Bundle;

import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.trace.TokenCacheTracer;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.AppContext;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;

class LaunchTask implements Runnable {
    final PlayerLauncher launcher;
    final Bundle launchBundle;

    LaunchTask(PlayerLauncher playerLauncher, Bundle bundle) {
        this.launcher = playerLauncher;
        this.launchBundle = bundle;
    }

    public void run() {
        Context context = AppContext.getContext();
        long currentTimeMillis = System.currentTimeMillis();
        // Stored on the shared launcher, so that the start branch can log the delay since
        // startTime.
        this.launcher.launchTime = currentTimeMillis;
        String method = this.launchBundle.getString("method");
        // The default i18n download is queued for every method, before the method is checked,
        // invalid ones included.
        this.launcher.downloadDefaultI18n();
        if ("join".equals(method)) {
            Logger.i("PlayerLauncher", "launch with JOIN ");
            Utils.setSecretKey(this.launchBundle.getString("secretKey"));
            this.launcher.launchJoin(context, this.launchBundle);
        } else if ("start".equals(method)) {
            Logger.i("PlayerLauncher", "launch with START ");
            Logger.w("PlayerLauncher", " cost time [start --> launch]  " + (this.launcher.launchTime - this.launcher.startTime) + "ms");
            Logger.i("PlayerLauncher", "=========== launch from cache begin =========");
            // A true result, which includes a license rejected with a shown message, skips the
            // normal start below.
            boolean launchFromCache = this.launcher.launchFromCache(context, this.launchBundle);
            Logger.i("PlayerLauncher", "launch isLaunchFromCacheSuccess = " + launchFromCache);
            String costTime = "" + (System.currentTimeMillis() - currentTimeMillis) + "ms";
            Logger.w("PlayerLauncher", " cost time [launch --> startFromCache]  " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
            try {
                TokenCacheTracer.getInstance().reportTokenCache(this.launchBundle, "CacheLaunch " + launchFromCache, costTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.i("PlayerLauncher", "=========== launch from cache end ========= ");
            if (!launchFromCache) {
                Logger.i("PlayerLauncher", "launch go autostream " + this.launchBundle.keySet());
                // A retry bundle refreshes its auth token first and then clears the flag, so a
                // later run of the same bundle does not refresh again. A first attempt instead
                // sets the secret key from the bundle.
                if (this.launchBundle.getBoolean("retry", false)) {
                    try {
                        Logger.i("PlayerLauncher", "launch go autostream isFromDoRetry need update authToken first ");
                        PlayerRequestRouter.getCurrentRequest().getAuthToken(AppContext.getContext(), this.launchBundle);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    this.launchBundle.putBoolean("retry", false);
                } else {
                    Utils.setSecretKey(this.launchBundle.getString("secretKey"));
                }
                this.launcher.launchStart(context, this.launchBundle);
            }
        } else if ("share".equals(method)) {
            Logger.i("PlayerLauncher", "launch with SHARE ");
            this.launcher.launchShare(context, this.launchBundle);
        } else {
            AcsPlayerService.getInstance().showErrorRes(-1000, R.string.invalid_params);
        }
    }
}
