package com.cylara.utils;

/**
 * The engine adapter's route into the SDK's log (Logger).
 */
public final class LogRouter {
    private LogRouter() {
    }

    public static void info(String tag, String message) {
        Logger.info(tag, message);
    }

    public static void infof(String tag, String format, Object... args) {
        Logger.infof(tag, format, args);
    }
}
