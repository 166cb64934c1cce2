/*
 * Wraps the caller's listener for the AFK-time request: each outcome is forwarded to that listener
 * first, and then recorded in AcsTracer as true or false.
 */
package ixdevia.sq.sq.launch;

import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.player.CallbackDispatcher;
import com.zallevan.client.trace.AcsTracer;
import com.cylara.utils.Logger;

class TraceRequestListener implements IRequestListener {
    final PlayerLauncher launcher;
    final IRequestListener listener;

    TraceRequestListener(PlayerLauncher playerLauncher, IRequestListener listener) {
        this.launcher = playerLauncher;
        this.listener = listener;
    }

    public void onError(String msg) {
        Logger.i("PlayerLauncher", "========setAFKTime onError  retry max callback fail========");
        if (this.listener != null) {
            this.listener.onError(msg);
        } else {
            // With no listener, a failure still reaches the app through CallbackDispatcher with
            // code 5021015, while a success is only logged.
            CallbackDispatcher.sendFailureToUi(5021015, msg);
        }
        AcsTracer.getInstance().setHangUpTimeResult(false);
    }

    public void onSuccess(String response) {
        Logger.i("PlayerLauncher", "========setAFKTime onSuccess========" + response);
        if (this.listener != null) {
            this.listener.onSuccess(response);
        }
        AcsTracer.getInstance().setHangUpTimeResult(true);
    }
}
