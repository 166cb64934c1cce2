/*
 * Tracks the SDK's open screens (every BaseActivity) so that init and fini can close them all.
 */
package com.sq.sdk.zennorio.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class ActivityCollector {
    private static final List<Activity> sActivities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        sActivities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        sActivities.remove(activity);
    }

    public static void removeAllActivity() {
        for (Activity activity : new ArrayList<>(sActivities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        sActivities.clear();
    }
}
