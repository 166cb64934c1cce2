/*
 * Receives the provider's measured notch rectangles for NotchScreenManager.getNotchInfo, fills the
 * NotchInfo with them and hands it to the caller's callback. A null or empty list leaves the info
 * reporting no notch.
 */
package com.zallevan.client.utils.notch;

import android.graphics.Rect;

import java.util.List;

class NotchSizeListener implements NotchProvider.NotchSizeCallback {
    final NotchScreenManager manager;
    final NotchProvider.NotchInfo info;
    final NotchProvider.NotchInfoCallback callback;

    NotchSizeListener(NotchScreenManager manager, NotchProvider.NotchInfo info, NotchProvider.NotchInfoCallback callback) {
        this.manager = manager;
        this.info = info;
        this.callback = callback;
    }

    @Override
    public void onResult(List<Rect> notchRects) {
        info.hasNotch = notchRects != null && !notchRects.isEmpty();
        info.notchRects = notchRects;
        callback.onResult(info);
    }
}
