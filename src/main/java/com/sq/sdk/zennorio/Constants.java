/*
 * Build-flavour switches and error-code lists of the SDK. FLAVOR names the build: "wx" turns off
 * the shadow-version protocol, "ss" uses the plain loading view, "box_rtsa" selects the RTSA
 * player and the foreground idle timeout.
 */
package com.sq.sdk.zennorio;

public final class Constants {
    public static final String FLAVOR = "sq";

    /**
     * Failure codes whose dialog offers a reboot of the cloud device (5021102 only when its
     * message holds "10036").
     */
    public static final int[] FILTER_CODE_REBOOT_OK_DIALOG = {5021102};

    public static boolean isBoxRTSA() {
        return "box_rtsa".equals(FLAVOR);
    }

    public static boolean isWX() {
        return "wx".equals(FLAVOR);
    }

    public static boolean isSS() {
        return "ss".equals(FLAVOR);
    }
}
