/*
 * Receives the touches on the bound video view before they go on to the remote device.
 */
package sdk.player.core.ui;

import android.view.MotionEvent;
import android.view.View;

public interface UiCallback {
    boolean onTouch(View view, MotionEvent event);
}
