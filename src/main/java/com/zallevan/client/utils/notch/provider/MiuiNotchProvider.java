/*
 * Notch support for the ROM of RomUtils.isMiui: the notch is flagged by the ro.miui.notch
 * property, measured by the system dimensions notch_width and notch_height, and the window is let
 * into it through the ROM's Window.addExtraFlags (reached by reflection; failures are ignored).
 */
package com.zallevan.client.utils.notch.provider;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Window;

import com.zallevan.client.utils.NotchRectUtils;
import com.zallevan.client.utils.notch.NotchProvider;

import java.util.Collections;

public class MiuiNotchProvider implements NotchProvider {

    @Override
    public boolean hasNotch(Activity activity) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            return (Integer) cls.getMethod("getInt", String.class, int.class).invoke(null, "ro.miui.notch", 0) == 1;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void setDisplayInNotch(Activity activity) {
        // 0x100 | 0x200 | 0x400: draw into the notch in portrait and in landscape.
        try {
            Window.class.getMethod("addExtraFlags", int.class).invoke(activity.getWindow(), 0x700);
        } catch (Throwable e) {
        }
    }

    @Override
    public void getNotchSize(Activity activity, NotchSizeCallback notchSizeCallback) {
        Resources res = activity.getResources();
        int widthId = res.getIdentifier("notch_width", "dimen", "android");
        int heightId = res.getIdentifier("notch_height", "dimen", "android");
        if (widthId <= 0 || heightId <= 0) {
            notchSizeCallback.onResult(null);
            return;
        }
        Rect rect = NotchRectUtils.createNotchRect(activity, res.getDimensionPixelSize(widthId), res.getDimensionPixelSize(heightId));
        notchSizeCallback.onResult(Collections.singletonList(rect));
    }
}
