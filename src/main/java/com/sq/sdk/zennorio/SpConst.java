/*
 * The SDK's preferences: a random user id, kept across runs, used when a launch gives none, and
 * the navigation-bar state of the player screen per cloud device.
 */
package com.sq.sdk.zennorio;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class SpConst {
    private static final String SP_NAME = "sq_cloud_sdk";
    private static final String KEY_RANDOM_USER_ID = "random_user_id";
    private static final String KEY_NAV_BAR_STATE = "nav_bar_state_";

    public static String sRandomUserId;
    private static String sLiveRoomId;

    /**
     * Reads or creates the random user id; each live room id keeps its own.
     */
    public static void initSpConfig(Context context, String liveRoomId) {
        sLiveRoomId = liveRoomId == null ? "" : liveRoomId;
        SharedPreferences sp = prefs(context);
        String key = KEY_RANDOM_USER_ID + sLiveRoomId;
        sRandomUserId = sp.getString(key, null);
        if (sRandomUserId == null) {
            sRandomUserId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(key, sRandomUserId).apply();
        }
    }

    /**
     * -1 when nothing is stored, 0 shown, 1 hidden.
     */
    public static int getUserNavigatorBarState(Context context, String userPhoneId) {
        return prefs(context).getInt(KEY_NAV_BAR_STATE + userPhoneId, -1);
    }

    public static void putUserNavBarState(Context context, String userPhoneId, int state) {
        prefs(context).edit().putInt(KEY_NAV_BAR_STATE + userPhoneId, state).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
