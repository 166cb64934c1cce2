/*
 * Asks the platform, through the current request on a background thread, for the download address
 * of the device's backup files described by the bundle, downloads them into the app's files dir
 * under the address's file name and reports the saved path through onRestoreFilesDownloadComplete.
 * A refusal (its code and message) or a failed download (code -1) goes to
 * onRestoreFilesDownloadFailure with the bundle.
 */
package ixdevia.sq.sq.launch;

import android.net.Uri;
import android.os.Bundle;

import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.player.CallbackDispatcher;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.AppContext;
import com.cylara.utils.Logger;

import java.io.File;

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
            File file = new File(AppContext.getContext().getFilesDir(), Uri.parse(url).getLastPathSegment());
            Utils.downloadFile(url, file.getAbsolutePath(), null).get();
            CallbackDispatcher.sendRestoreFilesToUi(file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            String code = e instanceof AcsPlayerException ? String.valueOf(((AcsPlayerException) e).getCode()) : "-1";
            CallbackDispatcher.sendRestoreFilesFailureToUi(this.bundle, code, e.getMessage());
        }
    }
}
