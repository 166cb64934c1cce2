/*
 * Tells the vendor ROM apart by its system properties, for NotchScreenManager's choice of notch
 * provider: type one and five are ROMs with their own notch utilities (HuaweiNotchProvider), two,
 * three and four the ROMs of VendorNotchProviderB, VendorNotchProviderC and VendorNotchProviderA.
 */
package com.zallevan.client.utils;

import android.text.TextUtils;

public final class RomUtils {

    private RomUtils() {
    }

    public static boolean isRomTypeOne() {
        return hasProp("ro.build.version.emui");
    }

    public static boolean isRomTypeTwo() {
        return hasProp("ro.miui.ui.version.name");
    }

    public static boolean isRomTypeThree() {
        return hasProp("ro.vivo.os.version");
    }

    public static boolean isRomTypeFour() {
        return hasProp("ro.build.version.opporom");
    }

    public static boolean isRomTypeFive() {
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
