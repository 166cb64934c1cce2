/*
 * Tells the vendor ROM apart by its system properties, for NotchScreenManager's choice of notch
 * provider: EMUI and Magic UI have their own notch utilities (HuaweiNotchProvider); the MIUI, vivo
 * and OPPO ROMs are served by MiuiNotchProvider, VivoNotchProvider and OppoNotchProvider.
 */
package com.zallevan.client.utils;

import android.text.TextUtils;

public final class RomUtils {

    private RomUtils() {
    }

    public static boolean isEmui() {
        return hasProp("ro.build.version.emui");
    }

    public static boolean isMiui() {
        return hasProp("ro.miui.ui.version.name");
    }

    public static boolean isVivo() {
        return hasProp("ro.vivo.os.version");
    }

    public static boolean isOppo() {
        return hasProp("ro.build.version.opporom");
    }

    public static boolean isMagicUi() {
        return hasProp("ro.build.version.magic");
    }

    /**
     * Reads a system property through the hidden SystemProperties class; any failure reads as
     * empty.
     */
    static String getProp(String name) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            return (String) cls.getMethod("get", String.class).invoke(null, name);
        } catch (Throwable e) {
            return "";
        }
    }

    private static boolean hasProp(String name) {
        return !TextUtils.isEmpty(getProp(name));
    }
}
