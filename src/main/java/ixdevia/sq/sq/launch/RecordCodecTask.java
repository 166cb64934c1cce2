/*
 * Asks the current request to record a new codec with the app context, off the caller's thread;
 * exceptions are printed and swallowed.
 */
package ixdevia.sq.sq.launch;

import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.utils.AppContext;

class RecordCodecTask implements Runnable {
    final PlayerLauncher launcher;

    RecordCodecTask(PlayerLauncher playerLauncher) {
        this.launcher = playerLauncher;
    }

    public void run() {
        try {
            PlayerRequestRouter.getCurrentRequest().recordNewCodec(AppContext.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
