/*
 * Notch support through the platform's DisplayCutout API (Android 9, API 28, and later).
 */
package com.zallevan.client.utils.notch.provider;

import android.app.Activity;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.zallevan.client.utils.notch.NotchProvider;

import java.util.List;

public class AndroidPNotchProvider implements NotchProvider {

    @Override
    public boolean hasNotch(Activity activity) {
        // Reads the cutout from the decor view's insets, so before the window is attached this
        // yields null and hasNotch reports false even on a notched screen.
        DisplayCutout cutout = getCutout(activity);
        // A cutout with no bounding rectangles also counts as no notch.
        return cutout != null && !cutout.getBoundingRects().isEmpty();
    }

    @Override
    public void setDisplayInNotch(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // SHORT_EDGES lets the window lay out into the cutout along the screen's short edges, in
        // portrait and landscape alike.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
        View decorView = window.getDecorView();
        // ORs the layout flags into the current ones so flags set earlier are kept while content
        // extends behind the system bars.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void getNotchSize(Activity activity, NotchSizeCallback notchSizeCallback) {
        DisplayCutout cutout = getCutout(activity);
        // With no cutout the callback gets null, which NotchSizeListener turns into a report of no
        // notch.
        List<Rect> rects = cutout == null ? null : cutout.getBoundingRects();
        notchSizeCallback.onResult(rects);
    }

    private static DisplayCutout getCutout(Activity activity) {
        // getRootWindowInsets is null while the decor view is not attached.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }
}
