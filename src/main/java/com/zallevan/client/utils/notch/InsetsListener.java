/*
 * Installed by NotchScreenManager.adjustDrawRect (API 28 and later): whenever window insets are
 * applied it pads the view by the display cutout's safe insets, so its content is not drawn under
 * the notch. Without a cutout the padding is set back to zero.
 */
package com.zallevan.client.utils.notch;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

class InsetsListener implements View.OnApplyWindowInsetsListener {
    final NotchScreenManager manager;
    final View view;

    InsetsListener(NotchScreenManager manager, View view) {
        this.manager = manager;
        this.view = view;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                view.setPadding(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
            } else {
                view.setPadding(0, 0, 0, 0);
            }
        }
        return v.onApplyWindowInsets(insets);
    }
}
