/*
 * The fallback sink Logger uses while no other logger is set: each level goes to the
 * android.util.Log call of the same level with tag and message unchanged.
 */
package com.cylara.utils;

import android.util.Log;

/**
 * Writes each message to logcat.
 */
public class LogcatLogger implements ILog {
    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
