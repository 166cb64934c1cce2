/*
 * Debug switch of the message layer, set by CloudAppClient.init.
 */
package sdk.player.base.message;

public final class MessageConfig {

    private static volatile boolean debugEnabled;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }
}
