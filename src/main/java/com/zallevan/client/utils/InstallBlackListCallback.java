/*
 * Receives the install blacklist response. On success it stores the JSON "data" string under
 * Utils.installBlackListKey in the play SharedPreferences, where isPackageBlocked later parses it.
 * Errors are only logged, so any previously saved list stays in effect.
 */
package com.zallevan.client.utils;

import android.text.TextUtils;

import com.zallevan.client.api.IRequestListener;
import com.cylara.utils.Logger;

import org.json.JSONObject;

class InstallBlackListCallback implements IRequestListener {
    @Override
    public void onError(String s) {
        Logger.log("Utils", " ===requestInstallBlackList== " + s);
    }

    @Override
    public void onSuccess(String s) {
        Logger.log("Utils", " ===requestInstallBlackList== " + s);
        try {
            JSONObject jsonObject = new JSONObject(s);
            String blackList = jsonObject.optString("data");
            // optString returns the text "null" for a JSON null, so both that and an empty value
            // are skipped, leaving the stored list untouched. commit writes synchronously.
            if (!TextUtils.isEmpty(blackList) && !"null".equals(blackList)) {
                Logger.log("Utils", " ===== save black list ====== " + blackList);
                Utils.getPlaySharedPreferences().edit().putString(Utils.installBlackListKey, blackList).commit();
            } else {
                Logger.log("Utils", " =====  black list is null ====== ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
