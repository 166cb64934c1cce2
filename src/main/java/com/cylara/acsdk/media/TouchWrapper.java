/*
 * A touch on a view, passed as one command value to the record nodes (FilterManager.onTouch).
 */
package com.cylara.acsdk.media;

import android.view.MotionEvent;
import android.view.View;

public final class TouchWrapper {
    public final View view;
    public final MotionEvent event;

    public TouchWrapper(View view, MotionEvent event) {
        this.view = view;
        this.event = event;
    }
}
