package com.cylara.utils;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This install's UUID, made once and kept in the app's preferences.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static synchronized String getUuid() {
        SharedPreferences prefs = AppContext.get().getSharedPreferences("cylara_device", 0);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
