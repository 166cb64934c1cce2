/*
 * View helpers of this package; they hand on to the client's com.zallevan.client.utils.Utils,
 * which does the same work under other names.
 */
package com.sq.sdk.zennorio;

import android.content.Context;
import android.view.Window;

public final class Utils {

    public static void hideNavigation(Window window) {
        com.zallevan.client.utils.Utils.enterImmersiveMode(window);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenHeight(Context context) {
        return com.zallevan.client.utils.Utils.getScreenHeight(context);
    }
}
