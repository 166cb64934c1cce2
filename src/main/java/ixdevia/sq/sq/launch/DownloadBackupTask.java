/*
 * Asks the platform, through the current request on a background thread, for the download address
 * of the device's backup files described by the bundle; the answer is logged and any exception is
 * printed and swallowed.
 */
package ixdevia.sq.sq.launch;

import android.os.Bundle;

import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.utils.AppContext;
import com.cylara.utils.Logger;

class DownloadBackupTask implements Runnable {
    final PlayerLauncher launcher;
    final Bundle bundle;

    DownloadBackupTask(PlayerLauncher playerLauncher, Bundle bundle) {
        this.launcher = playerLauncher;
        this.bundle = bundle;
    }

    public void run() {
        try {
            String url = PlayerRequestRouter.getCurrentRequest().getDownloadUrl(AppContext.getContext(), this.bundle);
            Logger.i("PlayerLauncher", "backup files: " + url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
