package com.cylara.utils;

/**
 * A log sink: BSLog, LogcatLogger, or whatever a host hands to BSLog.setup.
 */
public interface ILog {
    void debug(String tag, String message);

    void error(String tag, String message);

    void info(String tag, String message);

    void warn(String tag, String message);
}
