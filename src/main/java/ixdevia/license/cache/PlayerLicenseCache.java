/*
 * Keeps the last launch bundle (the license) that the platform handed out for each user phone id,
 * in a private SharedPreferences file, so that a later start of the same package can try it
 * first. The cached license is still verified by the server before it is used (PlayerLauncher).
 * Only String, int, long and boolean values of a bundle are kept.
 */
package ixdevia.license.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONObject;

public final class PlayerLicenseCache {

    private static final PlayerLicenseCache instance = new PlayerLicenseCache();

    private SharedPreferences preferences;

    public static PlayerLicenseCache getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        preferences = context.getSharedPreferences("player_license", Context.MODE_PRIVATE);
    }

    public synchronized void fini() {
        preferences = null;
    }

    public synchronized void pushLicense(String userPhoneId, Bundle license) {
        if (preferences == null || TextUtils.isEmpty(userPhoneId)) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            for (String key : license.keySet()) {
                Object value = license.get(key);
                if (value instanceof String || value instanceof Integer || value instanceof Long
                        || value instanceof Boolean) {
                    json.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        preferences.edit().putString(userPhoneId, json.toString()).commit();
    }

    public synchronized Bundle getLicense(String userPhoneId) {
        if (preferences == null || TextUtils.isEmpty(userPhoneId)) {
            return null;
        }
        String text = preferences.getString(userPhoneId, null);
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            Bundle license = new Bundle();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                if (value instanceof Integer) {
                    license.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    license.putLong(key, (Long) value);
                } else if (value instanceof Boolean) {
                    license.putBoolean(key, (Boolean) value);
                } else {
                    license.putString(key, String.valueOf(value));
                }
            }
            return license;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True when a license is cached for the user and was handed out for the same package.
     */
    public boolean checkLicense(String pkgName, String userPhoneId) {
        Bundle license = getLicense(userPhoneId);
        return license != null && !TextUtils.isEmpty(pkgName) && pkgName.equals(license.getString("pkgName"));
    }

    /**
     * Stores the session bundle, as refreshed after a cached launch, under the caller's user.
     */
    public void updateLicense(Bundle request, Bundle session) {
        pushLicense(userOf(request), session);
    }

    public synchronized void remove(Bundle bundle) {
        String userPhoneId = userOf(bundle);
        if (preferences != null && !TextUtils.isEmpty(userPhoneId)) {
            preferences.edit().remove(userPhoneId).commit();
        }
    }

    private static String userOf(Bundle bundle) {
        String userPhoneId = bundle.getString("userPhoneId");
        return TextUtils.isEmpty(userPhoneId) ? bundle.getString("userId") : userPhoneId;
    }
}
