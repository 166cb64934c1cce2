/*
 * Touch input of a record chain's preview: the view given by "bindCameraView" passes its touches
 * to the UI callback given by "setUICallback".
 */
package com.cylara.acsdk.media.record;

import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.media.ChainEntry;
import com.cylara.acsdk.media.ValueListener;

import sdk.player.core.callback.UiListener;

public final class UiHandler extends ChainEntry implements View.OnTouchListener {
    UiListener uiListener;
    private View view;

    public UiHandler() {
        super("UiHandler", 2, null);
        // Any value that is not a UiListener, null included, clears the callback, so later touches
        // go unconsumed.
        commands.put("setUICallback", new ValueListener() {
            @Override
            public void accept(Object value) {
                uiListener = value instanceof UiListener ? (UiListener) value : null;
            }
        });
        commands.put("bindCameraView", new ValueListener() {
            @Override
            public void accept(Object value) {
                // The previous view is detached first, so only the latest bound view forwards
                // touches; a non-View value just unbinds.
                if (view != null) view.setOnTouchListener(null);
                view = value instanceof View ? (View) value : null;
                if (view != null) view.setOnTouchListener(UiHandler.this);
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Read once into a local so a concurrent setUICallback clearing the field cannot null it
        // between the check and the call.
        UiListener listener = uiListener;
        return listener != null && listener.onTouch(v, event);
    }
}
