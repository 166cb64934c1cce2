/*
 * Keys and touches the session sends back to the local view: they reach PlayerFragment's handler
 * as messages 1215 (key) and 1216 (touch), which dispatch them to the video view.
 */
package com.cylara.acsdk.widget;

import android.os.Handler;
import android.os.Message;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.core.AcsInput;

class PlayerCtrlCallback implements AcsPlayer.CtrlCallback {
    final PlayerFragment fragment;

    PlayerCtrlCallback(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onKey(AcsInput.KeySample sample) {
        Handler handler = fragment.handler;
        if (handler != null) handler.sendMessage(Message.obtain(null, 1215, sample));
    }

    @Override
    public void onTouch(AcsInput.TouchSample sample) {
        Handler handler = fragment.handler;
        if (handler != null) handler.sendMessage(Message.obtain(null, 1216, sample));
    }
}
