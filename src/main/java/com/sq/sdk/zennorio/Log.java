/*
 * android.util.Log behind one switch, set from SdkConfig.isEnableLog in CloudSdk.init.
 */
package com.sq.sdk.zennorio;

public final class Log {
    /**
     * Starts as true, so anything logged before setEnable is first called is printed.
     */
    private static boolean sEnable = true;

    /**
     * Takes effect for every later call of d, i, w and e. Nothing is kept while logging is off, so
     * messages dropped during that time are lost.
     */
    public static void setEnable(boolean enable) {
        sEnable = enable;
    }

    public static void d(String tag, String msg) {
        if (sEnable) android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sEnable) android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (sEnable) android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (sEnable) android.util.Log.e(tag, msg);
    }
}
