package com.cylara.utils;

/**
 * The default user id of a launch that names none: this install's UUID.
 */
public final class IdUtils {
    private IdUtils() {
    }

    public static String getUserId() {
        return DeviceUtils.getUuid();
    }
}
