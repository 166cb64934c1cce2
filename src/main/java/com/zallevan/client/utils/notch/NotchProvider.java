/*
 * One way of finding and using a screen's notch: the platform cutout API or a vendor's own one.
 * NotchScreenManager picks one provider per process and routes every notch query through it.
 */
package com.zallevan.client.utils.notch;

import android.app.Activity;
import android.graphics.Rect;

import java.util.List;

public interface NotchProvider {

    boolean hasNotch(Activity activity);

    /**
     * Lets the activity's window draw into the notch area.
     */
    void setDisplayInNotch(Activity activity);

    /**
     * Reports the notch rectangles, or null when they cannot be read.
     */
    void getNotchSize(Activity activity, NotchSizeCallback notchSizeCallback);

    /**
     * What getNotchInfo hands back: empty (no notch) unless a provider measured one.
     */
    class NotchInfo {
        public boolean hasNotch;
        public List<Rect> notchRects;
    }

    interface NotchInfoCallback {
        void onResult(NotchInfo notchInfo);
    }

    interface NotchSizeCallback {
        void onResult(List<Rect> notchRects);
    }
}
