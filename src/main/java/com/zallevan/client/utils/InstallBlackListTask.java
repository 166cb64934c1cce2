/*
 * Fetches the install black and white lists of the session's app group off the main thread
 * (PlayerLauncher, when a room session is added) and stores them like InstallBlackListCallback,
 * where UploadManager's checks read them. A failed request keeps the lists saved before.
 */
package com.zallevan.client.utils;

import android.os.AsyncTask;
import android.os.Bundle;

import com.cylara.utils.AppContext;
import com.zallevan.client.request.PlayerRequestRouter;

public class InstallBlackListTask extends AsyncTask<Void, Void, String> {
    private final Bundle params;

    public InstallBlackListTask(Bundle params) {
        this.params = params;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            return PlayerRequestRouter.getCurrentRequest().getInstallBlackList(AppContext.getContext(), params);
        } catch (Exception e) {
            new InstallBlackListCallback().onError(String.valueOf(e));
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            new InstallBlackListCallback().onSuccess(result);
        }
    }
}
