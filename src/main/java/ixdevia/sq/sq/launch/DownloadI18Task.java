/*
 * Fetches the i18n configuration for one language through the current request on a background
 * thread; it catches nothing, so exceptions go to whatever thread runs it.
 */
package ixdevia.sq.sq.launch;

import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.utils.AppContext;

class DownloadI18Task implements Runnable {
    final PlayerLauncher launcher;
    final String language;

    DownloadI18Task(PlayerLauncher playerLauncher, String language) {
        this.launcher = playerLauncher;
        this.language = language;
    }

    public void run() {
        PlayerRequestRouter.getCurrentRequest().downloadI18Config(AppContext.getContext(), this.language);
    }
}
