/*
 * Builds the rectangle of a notch of the given size, centred on the top edge of the activity's
 * screen.
 */
package com.zallevan.client.utils;

import android.app.Activity;
import android.graphics.Rect;

public final class NotchRectUtils {

    private NotchRectUtils() {
    }

    public static Rect createNotchRect(Activity activity, int width, int height) {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int left = (screenWidth - width) / 2;
        return new Rect(left, 0, left + width, height);
    }
}
