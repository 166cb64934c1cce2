/*
 * The SDK's own queue screen (AcsQueueDialogActivity), used when the app sets no queue listener.
 * Each queue event becomes the screen's "handle" extra: join (queueIndex), switch, queuing (index),
 * onTurn (optimal), failure (code, message) and onPlaying. While the screen is open it has
 * registered itself (setRegisterStatus, by reflection) and the event goes to it as the broadcast
 * com.ixdevia.queue.action, limited to this app; otherwise a join, a switch, a turn or a failure
 * opens the screen with the event, and a queuing update opens it unless the user sent the queue
 * to the background (onQueuingBackground) before.
 */
package com.zallevan.client.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zallevan.client.queue.AcsQueueDialogActivity;
import com.cylara.utils.AppContext;

public class CloudAppDefaultQueueUiListener implements CloudAppQueueListener {
    static final String ACTION = "com.ixdevia.queue.action";

    private volatile boolean registered;
    private volatile boolean background;

    public CloudAppDefaultQueueUiListener() {
    }

    private void setRegisterStatus(boolean registered) {
        this.registered = registered;
    }

    /**
     * The user closed the screen to queue in the background: positions no longer open it.
     */
    public void onQueuingBackground() {
        background = true;
    }

    private void show(Bundle extras, boolean open) {
        Context context = AppContext.getContext();
        if (registered) {
            Intent intent = new Intent(ACTION).setPackage(context.getPackageName()).putExtras(extras);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.sendBroadcast(intent);
            } else {
                context.sendBroadcast(intent, context.getPackageName() + ".permission.QUEUE_ACTION");
            }
        } else if (open) {
            AcsQueueDialogActivity.launch(extras);
        }
    }

    private static Bundle handle(String handle) {
        Bundle extras = new Bundle();
        extras.putString("handle", handle);
        return extras;
    }

    @Override
    public void onJoinQueue(Bundle bundle) {
        background = false;
        show(handle("join"), true);
    }

    @Override
    public void onQueuing(Bundle bundle, int index) {
        Bundle extras = handle("queuing");
        extras.putInt("index", index);
        show(extras, !background);
    }

    @Override
    public void onQueueTurn(Bundle bundle, boolean optimal, boolean immediately) {
        background = false;
        Bundle extras = handle("onTurn");
        extras.putBoolean("optimal", optimal);
        show(extras, true);
    }

    @Override
    public void onSwitchQueue(Bundle bundle) {
        Bundle extras = handle("switch");
        extras.putAll(bundle);
        show(extras, true);
    }

    @Override
    public void onPlaying() {
        show(handle("onPlaying"), false);
    }

    @Override
    public void onQuitQueue(Bundle bundle) {
    }

    @Override
    public void onFailure(int code, String message) {
        Bundle extras = handle("failure");
        extras.putInt("code", code);
        extras.putString("message", message);
        show(extras, true);
    }
}
