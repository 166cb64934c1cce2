/*
 * Notch support for the ROM of RomUtils.isVivo: the ROM reports the notch
 * through its FtFeature class (feature 0x20, reached by reflection) and has a notch of fixed size
 * (100 x 27 dp). Its windows draw into the notch on their own, so setDisplayInNotch changes
 * nothing.
 */
package com.zallevan.client.utils.notch.provider;

import android.app.Activity;
import android.graphics.Rect;

import com.zallevan.client.utils.NotchRectUtils;
import com.zallevan.client.utils.notch.NotchProvider;

import java.util.Collections;

public class VivoNotchProvider implements NotchProvider {

    @Override
    public boolean hasNotch(Activity activity) {
        try {
            Class<?> cls = activity.getClassLoader().loadClass("android.util.FtFeature");
            return (Boolean) cls.getMethod("isFeatureSupport", int.class).invoke(cls, 0x20);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void setDisplayInNotch(Activity activity) {
    }

    @Override
    public void getNotchSize(Activity activity, NotchSizeCallback notchSizeCallback) {
        float density = activity.getResources().getDisplayMetrics().density;
        Rect rect = NotchRectUtils.createNotchRect(activity, (int) (100 * density), (int) (27 * density));
        notchSizeCallback.onResult(Collections.singletonList(rect));
    }
}
