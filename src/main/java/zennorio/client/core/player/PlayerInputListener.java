/*
 * Forwards every touch and key event from the player view to the daemon's recordPipe.
 */
package zennorio.client.core.player;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import sdk.player.core.callback.UiListener;

class PlayerInputListener implements UiListener {

    final PlayerDaemon daemon;

    PlayerInputListener(PlayerDaemon daemon) {
        this.daemon = daemon;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        daemon.recordPipe.onTouch(view, motionEvent);
        // Always true, so the event is reported as consumed and the view does no further handling
        // of it.
        return true;
    }

    public boolean onKey(View view, KeyEvent keyEvent) {
        daemon.recordPipe.onKey(view, keyEvent);
        return true;
    }
}
