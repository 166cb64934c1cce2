/*
 * Runs in the background after a launch from a cached license and brings the session bundle in
 * line with the caller's credentials. When the request bundle uses auth tokens, the caller's
 * access token is kept as originalAccessToken and a new token is fetched. Otherwise the access
 * token and secret key are copied straight across.
 */
package ixdevia.sq.sq.launch;

import android.os.Bundle;

import ixdevia.license.cache.PlayerLicenseCache;

import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.AppContext;

class UpdateLicenseTask implements Runnable {
    final PlayerLauncher launcher;
    final Bundle requestBundle;
    final Bundle sessionBundle;

    UpdateLicenseTask(PlayerLauncher playerLauncher, Bundle requestBundle, Bundle sessionBundle) {
        this.launcher = playerLauncher;
        this.requestBundle = requestBundle;
        this.sessionBundle = sessionBundle;
    }

    public void run() {
        if (Utils.isUseAuthToken(this.requestBundle)) {
            try {
                this.sessionBundle.putString("originalAccessToken", this.requestBundle.getString("accessToken"));
                PlayerRequestRouter.getCurrentRequest().getAuthToken(AppContext.getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.sessionBundle.putString("accessToken", this.requestBundle.getString("accessToken"));
            this.sessionBundle.putString("secretKey", this.requestBundle.getString("secretKey"));
        }
        // Runs on both branches, even when the token fetch threw, so the cache always receives
        // both bundles.
        PlayerLicenseCache.getInstance().updateLicense(this.requestBundle, this.sessionBundle);
    }
}
