/*
 * Background job that uploads a status trace, labelled by its type, through the current request
 * from PlayerRequestRouter; the type and data are captured when the task is built, and any
 * exception is printed and swallowed.
 */
package ixdevia.sq.sq.launch;

import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.utils.AppContext;

import org.json.JSONObject;

class UploadStatusTraceTask implements Runnable {
    final PlayerLauncher launcher;
    final JSONObject traceData;
    final String traceType;

    UploadStatusTraceTask(PlayerLauncher playerLauncher, String type, JSONObject data) {
        this.launcher = playerLauncher;
        this.traceType = type;
        this.traceData = data;
    }

    public void run() {
        try {
            PlayerRequestRouter.getCurrentRequest().uploadStatusTrace(AppContext.getContext(), this.traceType, this.traceData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
