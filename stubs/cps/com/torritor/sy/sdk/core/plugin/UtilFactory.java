/*
 * Stand-in for the game SDK plug-in framework's utilities handed to a CPS plug-in (host program's
 * API, not in this project). Called members only: the host app's manifest meta-data, a permission
 * check, the framework's own preferences, and the device and channel ids. The stand-in has no
 * OAID, IMEI or channel service, so those ids are empty.
 */
package com.torritor.sy.sdk.core.plugin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class UtilFactory {
    private final Application application;

    public UtilFactory(Application application) {
        this.application = application;
    }

    public Application application() {
        return application;
    }

    /** A value of the host app's <application> meta-data as text, or null when it is absent. */
    public String getMetaData(String key) {
        try {
            Bundle metaData = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean checkPerm(String permission) {
        return application.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public String oaid() {
        return "";
    }

    public String imei() {
        return "";
    }

    public String channelId() {
        return "";
    }

    SharedPreferences prefs() {
        return application.getSharedPreferences("sy_cps", Context.MODE_PRIVATE);
    }
}
