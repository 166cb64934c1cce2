/*
 * Timer messages of HorizontalControlLayout on the main looper: message 0 brings the collapsed
 * control back to full opacity at once, and message 1, sent 3 s later by scheduleHide, dims it to
 * half opacity while the menu stays collapsed.
 */
package com.zallevan.client.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class HideHandler extends Handler {
    final HorizontalControlLayout layout;

    HideHandler(HorizontalControlLayout layout) {
        super(Looper.getMainLooper());
        this.layout = layout;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            layout.setAlpha(1f);
        } else if (msg.what == 1 && !layout.isExpanded.get()) {
            layout.setAlpha(0.5f);
        }
    }
}
