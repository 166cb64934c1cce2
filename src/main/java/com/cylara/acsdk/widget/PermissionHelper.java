/*
 * Runtime permissions. requestPermissions answers at once when every permission is held;
 * otherwise it keeps the callback under a new key and starts PermissionActivity with the extras
 * "permission" (the names), "key", "showTip" and "tip" (a TipInfo for the settings dialog). The
 * activity takes the callback back with removeCallback when it has the answer.
 */
package com.cylara.acsdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class PermissionHelper {
    private static final Map<String, PermissionCallback> callbacks = new HashMap<String, PermissionCallback>();
    private static int nextKey;

    private PermissionHelper() {
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAllGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Context context, PermissionCallback callback, String... permissions) {
        if (hasPermissions(context, permissions)) {
            if (callback != null) callback.onGranted(permissions);
            return;
        }
        String key;
        synchronized (callbacks) {
            key = "permission" + (++nextKey);
            callbacks.put(key, callback);
        }
        Intent intent = new Intent(context, PermissionActivity.class)
                .putExtra("permission", permissions)
                .putExtra("key", key)
                .putExtra("showTip", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static PermissionCallback removeCallback(String key) {
        synchronized (callbacks) {
            return callbacks.remove(key);
        }
    }

    /** Opens this app's page of the system settings, where permissions can be turned on. */
    public static void openSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /** Texts of the dialog that sends the user to the settings after a refusal. */
    public static final class TipInfo implements Serializable {
        public final String title;
        public final String content;
        public final String cancel;
        public final String ensure;

        public TipInfo(String title, String content, String cancel, String ensure) {
            this.title = title;
            this.content = content;
            this.cancel = cancel;
            this.ensure = ensure;
        }
    }
}
