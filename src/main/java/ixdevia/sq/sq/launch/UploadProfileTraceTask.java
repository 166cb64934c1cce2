/*
 * Background job that passes one profile JSON object to the current request's uploadProfileTrace,
 * with the app context; any exception is printed and discarded, so a failed upload never reaches
 * the caller.
 */
package ixdevia.sq.sq.launch;

import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.utils.AppContext;

import org.json.JSONObject;

class UploadProfileTraceTask implements Runnable {
    final PlayerLauncher launcher;
    final JSONObject profile;

    UploadProfileTraceTask(PlayerLauncher playerLauncher, JSONObject profile) {
        this.launcher = playerLauncher;
        this.profile = profile;
    }

    public void run() {
        try {
            PlayerRequestRouter.getCurrentRequest().uploadProfileTrace(AppContext.getContext(), this.profile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
