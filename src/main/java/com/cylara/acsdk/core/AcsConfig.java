/*
 * The engine's settings store. Each setting is named by a numeric group and a key (for example
 * group 3 holds the connection: address, audioSockType, videoSockType), and a string cache holds
 * values the engine is handed at run time (platform, env, _auth_feature...). The store itself is
 * the engine's (native); the directories and app facts it works with are Java's.
 */
package com.cylara.acsdk.core;

import android.content.Context;

import com.cylara.utils.AppContext;

import java.io.File;

public class AcsConfig {
    protected static native int nativeReadInt(int group, String key);
    protected static native void nativeWriteInt(int group, String key, int value);
    protected static native String nativeReadString(int group, String key);
    protected static native void nativeWriteString(int group, String key, String value);
    public static native void nativeCacheSet(String key, String value);
    public static native String nativeCacheGet(String key);
    /**
     * The profile the engine holds for a stream type (1 audio, 2 video).
     */
    public static native MediaInfo nativeReadProfile(int type);

    /**
     * The engine's SDK version (group 0, sdkVersion).
     */
    public static String getSdkVersion() {
        return nativeReadString(0, "sdkVersion");
    }

    /**
     * The host app's version name, "" when the package manager does not know it.
     */
    public static String getVersionName() {
        Context context = AppContext.get();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The device whose secure connections the key store is made for (group 0, boxid).
     */
    public static String getKeyStoreParam() {
        return nativeReadString(0, "boxid");
    }

    /**
     * The engine's private working directory, made on first use.
     */
    public static String getWorkDir() {
        return AppContext.get().getDir("acs", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Where the engine reads its configuration files (profile.json), made on first use.
     */
    public static String getConfigDir() {
        File dir = new File(getWorkDir(), "config");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
