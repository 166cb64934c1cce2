/*
 * Switch of the SDK's optional features; SdkContext turns it on once the native layer is
 * initialised.
 */
package zennorio.sdk.player.message;

public final class FeatureToggle {

    private static volatile boolean enabled;

    public static void setEnabled(boolean on) {
        enabled = on;
    }
}
