/*
 * Sends behavior info through the current request's uploadTraceBehaviorInfo in the background;
 * failures are printed and dropped, and the launcher reference is kept but never read.
 */
package ixdevia.sq.sq.launch;

import com.zallevan.client.request.PlayerRequestRouter;
import com.cylara.utils.AppContext;

import org.json.JSONObject;

class UploadBehaviorTask implements Runnable {
    final PlayerLauncher launcher;
    final JSONObject behaviorInfo;

    UploadBehaviorTask(PlayerLauncher playerLauncher, JSONObject behaviorInfo) {
        this.launcher = playerLauncher;
        this.behaviorInfo = behaviorInfo;
    }

    public void run() {
        try {
            PlayerRequestRouter.getCurrentRequest().uploadTraceBehaviorInfo(AppContext.getContext(), this.behaviorInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
