/*
 * Session events that PlayerDaemon and the media nodes report to the player service. The service
 * (AcsPlayerService) implements the abstract members; the others have plain defaults so that a
 * listener only overrides what it uses. requestPermissions asks through SdkContext.
 */
package zennorio.client.core.player;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.acsdk.widget.PlayerWidget;

import acs.player.core.service.PlayerStatus;
import ixdevia.player.SdkContext;

public interface PlayerListener {

    void onError(int code, String msg);

    void onTerminated();

    void onDisplayChanged(int orientation);

    void onSample(int dataType, StreamSample sample);

    void onPauseChanged(boolean paused);

    void onStarted();

    void onPrepared();

    void onReleased();

    void onStatus(PlayerStatus status);

    void bindWidget(PlayerWidget widget, String... params);

    default void onFirstFrame() {
    }

    default void onMtuChanged() {
    }

    default void onChatMessage(ChatMessage message) {
    }

    default void onRenderStateChanged(boolean rendering) {
    }

    default void onPlayStateChanged(boolean playing) {
    }

    default void requestPermissions(PermissionCallback callback, String... permissions) {
        SdkContext.requestPermissions(callback, permissions);
    }
}
