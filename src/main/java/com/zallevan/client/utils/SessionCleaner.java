/*
 * Clears what one session leaves behind for the next: the room's saved user lists (slots_info and
 * slots_info_old, which the player screen reloads when it opens). CallbackDispatcher.recycle runs
 * it whenever a session starts.
 */
package com.zallevan.client.utils;

import ixdevia.player.SdkContext;

public final class SessionCleaner {

    private SessionCleaner() {
    }

    public static void clear() {
        SdkContext.getPrefs().edit().remove("slots_info").remove("slots_info_old").commit();
    }
}
