/*
 * Fetches the default i18n configuration through the current request. LaunchTask queues it at the
 * start of every launch, and it catches no exceptions.
 */
package ixdevia.sq.sq.launch;

import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.utils.AppContext;

class DownloadDefaultI18nTask implements Runnable {
    final PlayerLauncher launcher;

    DownloadDefaultI18nTask(PlayerLauncher playerLauncher) {
        this.launcher = playerLauncher;
    }

    public void run() {
        PlayerRequestRouter.getCurrentRequest().downloadDefaultI18Config(AppContext.getContext());
    }
}
