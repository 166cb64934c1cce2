/*
 * Sends one trace object through the current request on a background thread; any exception is
 * printed and swallowed, so a failed upload never reaches the caller.
 */
package ixdevia.sq.sq.launch;

import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.utils.AppContext;

import org.json.JSONObject;

class UploadTraceTask implements Runnable {
    final PlayerLauncher launcher;
    final JSONObject trace;

    UploadTraceTask(PlayerLauncher playerLauncher, JSONObject trace) {
        this.launcher = playerLauncher;
        this.trace = trace;
    }

    public void run() {
        try {
            PlayerRequestRouter.getCurrentRequest().uploadTrace(AppContext.getContext(), this.trace);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
