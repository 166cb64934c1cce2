/*
 * Every public method funnels into write with a fixed android.util.Log priority, so the level
 * check, optional formatting and sink choice happen in one place. The sink is read on each call,
 * so setLogger takes effect for the next message on any thread, and setting it back to null
 * returns output to logcat.
 */
package com.cylara.utils;

import android.util.Log;

/**
 * The SDK's logging facade. Messages below the level are dropped; the rest go to the logger set
 * with setLogger (BSLog once BSLog.setup ran), or to logcat while none is set. Where arguments
 * follow the message, the message is a format.
 */
public final class Logger {
    private static final ILog logcat = new LogcatLogger();
    private static volatile ILog logger = null;
    /**
     * Android priorities rise from VERBOSE 2 to ASSERT 7; the default DEBUG lets debug, info, warn
     * and error through, while setLevel(Log.WARN) drops debug and info.
     */
    private static volatile int level = Log.DEBUG;

    private Logger() {
    }

    public static ILog getLogger() {
        return logger;
    }

    public static void setLogger(ILog newLogger) {
        logger = newLogger;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    private static void write(int priority, String tag, String message, Object... args) {
        if (priority < level) {
            return;
        }
        // Formatting happens only when arguments were passed, so a message with a literal % logged
        // through info or warn is left as is.
        if (args != null && args.length > 0) {
            message = String.format(message, args);
        }
        // Read once so a concurrent setLogger cannot swap the sink partway through this call.
        ILog sink = logger != null ? logger : logcat;
        switch (priority) {
            case Log.DEBUG:
                sink.debug(tag, message);
                break;
            case Log.WARN:
                sink.warn(tag, message);
                break;
            case Log.ERROR:
                sink.error(tag, message);
                break;
            // INFO and any other priority land on the sink's info method.
            default:
                sink.info(tag, message);
                break;
        }
    }

    public static void debug(String tag, String message, Object... args) {
        write(Log.DEBUG, tag, message, args);
    }

    public static void d(String tag, String message, Object... args) {
        write(Log.DEBUG, tag, message, args);
    }

    public static void logDebug(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void i(String tag, String message, Object... args) {
        write(Log.INFO, tag, message, args);
    }

    public static void log(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void infof(String tag, String format, Object... args) {
        write(Log.INFO, tag, format, args);
    }

    public static void logFormat(String tag, String format, Object... args) {
        write(Log.INFO, tag, format, args);
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, message);
    }

    public static void w(String tag, String message, Object... args) {
        write(Log.WARN, tag, message, args);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, message);
    }
}
